package com.ralriren.mule;

import java.util.logging.Logger;

/**
 * Build constants and runtime properties of the game.
 * Fields starting with "debug" are used for debugging.
 * Fields starting with "test" trigger certain states for testing purposes.
 * Public fields which are neither final nor transient can be written to and read from a properties file.
 */
public final class Properties extends PropertiesBase {
	/**
	 * The single shared instance. It must exist before any Settings is built, because the Settings
	 * constructor reads defaults from it. It is transient so it stays out of the properties file,
	 * since getFields also returns static fields.
	 */
	public static transient Properties mule;
	public static void create() {
		mule = new Properties();
	}
// Global Build Constants:
// Change these constants to alter general behavior.

public static transient final boolean release = true;

// Set to true to read all properties from the file properties.txt if it exists.
public static transient final boolean readPropertiesFromFile = false;

// Set to true to log method names.
public static transient final boolean logMethodNames = true;
// Set to true to log to stdout and stderr instead of files.
public static transient final boolean logToStandardOut = false;

// Set to true to ignore mandatory updates using the maintenance property.
public static transient final boolean ignoreMaintenance = false;

// Set to true to enable skipping the login.
public static transient final boolean enableSkipLogin = true;

/**
 * This is written as the first line of every properties file. Properties passes true to its base,
 * so a file whose VERSION differs from this string, such as one saved under 1.3.0, is ignored as a
 * whole.
 */
public static transient final String version = "1.3.1";
public static transient final String gameName = "Planet M.U.L.E.";
public static transient final String gameShortName = "mule";
/**
 * Evaluates to "Planet M.U.L.E. v.1.3.1".
 */
public static transient final String windowTitle = gameName + " v." + version;
public static transient final String propertiesPath = "properties.txt";
public static transient final String gameLogPath = "log.txt";
public static transient final String initLogPath = "log_init.txt";
public static transient final String[] executableFiles = {"mule.sh"};

// Global Runtime Constants:
// Fields which are neither final nor transient are written to and read from the properties file.

// Set to true to skip the intro.
public boolean skipIntro = false;

// Land Grant:
public boolean testLandGrant = false;
public boolean testLandRush = false;
public boolean testLandAuction = false;
public boolean testPlayerEvent = false;

// Production:
public boolean testDevelopment = false;
public boolean testFastDevelopment = false;
public boolean testColonyEvent = false;
public boolean testProduction = false;
public boolean testCollection = false;
public boolean testAuction = false;
public boolean testSummary = false;
/**
 * An array read from file keeps its length, so this empty array can only stay empty. A file line
 * that gives it any value is rejected as too many values.
 */
public int[] debugMapPhase = new int[0];

public boolean testAI = false;

// Set to true if only one player may develop product.
public boolean debugSingleDevelopment = true;
public boolean debugRiver = true;
public boolean debugDeserts = true;
public String debugRace = "race0";
// Shows path finding paths.
public boolean debugPathFinding = false;
// Set to true to show collision boxes.
public boolean debugCollisionBoxes = false;
// Set this to true if you want the same random number for each start.
public boolean debugRandomSeed = false;
public int debugRandomSeedValue = 111;
public boolean debugAutoJoin = false;
public int debugPrintPlans = 1;
public boolean debugButtons = false;
public boolean debugAssayLast = false;
public boolean debugAssayFirst = false;
public boolean debugWampus = false;
public boolean developerMode = false;
// The last round of the game for debugging purposes.
public int debugLastRound = 12;

// Set to true to enable auto assaying.
public boolean autoAssay = false;
// Set to true to debug the tutorial.
public final boolean debugTutorial = false;
public boolean useAdamAI = true;

public boolean debugLP = false;
public int startLP = 3;

public boolean standardizeColors = false;

// Set to true to turn off new features, e.g. for testing.
public boolean turnOffExtras = false;

// Set to true to enable the hiring system.
public boolean enableHiring = false;
// Set to true to enable buttons on the home base.
public boolean enableHomeBase = false;
public boolean easyToCatchWampus = false;
public boolean chooseDirection = true;
public boolean buyTimeForFoodTimer = false;

// Set to true to enable the display of bonuses.
public boolean showBonuses = false;

// ------------------------------------------------------------------------------------------

// The smallest step for amounts of money.
public int minMoneyStep = 5;

public int playerStartMoney = 1000;
public int playerStartFood = 4;
public int playerStartEnergy = 2;
public int playerStartSmithore = 0;
public int playerStartCrystite = 0;

public int shopStartFood = 8;
public int shopStartEnergy = 8;
public int shopStartSmithore = 8;
public int shopStartCrystite = 0;
public int shopStartNumMules = 14;
public int shopMaxBuildMules = 14;

public int shopFoodInitialPrice = 30;
public int shopEnergyInitialPrice = 25;
public int shopSmithoreInitialPrice = 50;
public int shopCrystiteInitialPrice = 50;
public int shopMuleInitialPrice = 100;

/**
 * Integer division: 140 / 4 = 35.
 */
public int shopFoodPriceRange = 140 / 4;
public int shopEnergyPriceRange = 140 / 4;
public int shopSmithorePriceRange = 140 / 4;
public int shopCrystitePriceRange = 140;
public int landAuctionPriceRange = 140;
public int shopCrystitePriceDeviance = 100;

public int waterTankPrice = 25;
public int waterTankRound = 1;
public int waterTankRank = 1;
/**
 * Each bonus array has three entries, and a file line for it must give exactly three values.
 */
public int[] waterTankFoodBonus = {3, 2, 1};
public int[] waterTankSmithoreBonus = {-3, -2, -1};

public int miningTowerPrice = 25;
public int miningTowerRound = 1;
public int miningTowerRank = 1;
public int[] miningTowerSmithoreBonus = {3, 2, 1};
public int[] miningTowerEnergyBonus = {-3, -2, -1};

public int powerPlantPrice = 25;
public int powerPlantRound = 1;
public int powerPlantRank = 1;
public int[] powerPlantEnergyBonus = {3, 2, 1};
public int[] powerPlantFoodBonus = {-3, -2, -1};

public int depotPrice = 25;
public int depotRound = 1;
public int depotRank = 1;

public int firstRound = 0;
/**
 * Fourteen entries. A file line must give exactly fourteen values, since this default fixes the
 * array length.
 */
public int[] foodRequirements = {0, 3, 3, 3, 3, 4, 4, 4, 4, 5, 5, 5, 5, 0};
public int foodEnergyRequirement = 1;
public int smithoreEnergyRequirement = 1;
public int crystiteEnergyRequirement = 1;

public int pointsPerLand = 500;
public int pointsPerMule = 35;

/**
 * 3.0f / 4 = 0.75, a float division because of the float literal.
 */
public float globalBlinksPerSecond = 3.0f / 4;
public float landGrantCountdown = 4.0f;
public int landGrantPlotDuration = 25;
public int landGrantGraceFrames = 5;
public int landGrantClaimDuration = 80;
public float landGrantOutro = 3.5f;

public float landRushPause = 2.0f;
public float landRushCountdown = 4.0f;
public float landRushTime = 25.0f;
public float landRushClaimWait = 1.5f;

public long sendAvatarCommandsInterval = 8;

public float developmentPause = 2.0f;
public float developmentCountdown = 4.0f;

public float developmentOutro = 2.0f;
public float buyTimeDuration = 20;
public float outfitMuleTime = 2.75f;
public float assayTime = 2.5f;
public float developmentMessageLife = 5.0f;

public float productionPowerTime = 2.0f;
// Constant time until the first unit of product may be produced.
public float productionStartProduceTime = 2.6f;
// The minimum time for producing product.
public float produceTimeMin = 0.3f;
// The time variance or range from the time to produce minus the min time.
public float produceTimeMax = 0.5f;
public float productionResultTime = 9.0f;
public int maxProduction = 8;
public float spoilageBlinkTime = 0.5f;
public float previousUnitsTime = 2.5f;
public float usageTime = 1.0f;
public float currentUnitsTime = 2.5f;
public float spoilageTime = 1.0f;
public float intermediateUnitsTime = 2.5f;
public float collectionTime = 1.0f;
public float resultUnitsTime = 4.0f;
public float collectionEndTime = 5.0f;
public float skipAuctionTime = 2.5f;
public float noGoodsForSaleTime = 4.0f;
// The time the auction lasts from start to finish.
public float auctionTime = 10.0f;
public float auctionTimerSlowSpeed = 0.1f;
public long auctionTimeSpeedUpDelay = 300;
public int sendAuctionStateInterval = 4;
public int auctionSpeed = 3;
public int transactionTimeStart = 225;
public int transactionTime = 650;
public int transactionTimeDecrease = 75;
public int transactionMinTime = 125;
public int transactionGraceTime = 160;
public int transactionGraceDecrease = 40;
public int transactionGraceMin = 80;
public float transactionMaxPitch = 1.3f;
public int smithoreEquipmentCost = 75;
public int foodEquipmentCost = 25;
public int energyEquipmentCost = 50;
public int crystiteEquipmentCost = 100;

public int landAuctionPrice = 160;

/**
 * Final fields are never written to the file and cannot be set from it. Reflection refuses to set
 * them, and the read logs an illegal access instead.
 */
public final int maxShopUnits = 255;

public float minDevelopmentTime = 5.0f;
public float maxDevelopmentTime = 47.5f;

/**
 * Thirteen entries. As with every array, the file can change the values but not the count.
 */
public int[] pubRoundBonus = {0, 50, 50, 50, 100, 100, 100, 100, 150, 150, 150, 150, 200};
public int pubMaxRandomAmount = 200;

public int minNumSmallWater = 0, maxNumSmallWater = 0;
public int minNumWater = 2, maxNumWater = 3;
public int minNumDesert = 0, maxNumDesert = 0;
public int minNumMountain1 = 3, maxNumMountain1 = 4;
public int minNumMountain2 = 3, maxNumMountain2 = 4;
public int minNumMountain3 = 3, maxNumMountain3 = 4;

public int plainFood = 2;
public int plainEnergy = 3;
public int plainSmithore = 1;
public int smallWaterFood = 3;
public int smallWaterEnergy = 2;
public int smallWaterSmithore = 1;
public int waterFood = 4;
public int waterEnergy = 2;
public int waterSmithore = 0;
public int desertFood = 0;
public int desertEnergy = 4;
public int desertSmithore = 1;
public int mountain1Food = 1;
public int mountain1Energy = 1;
public int mountain1Smithore = 2;
public int mountain2Food = 1;
public int mountain2Energy = 1;
public int mountain2Smithore = 3;
public int mountain3Food = 1;
public int mountain3Energy = 1;
public int mountain3Smithore = 4;

/**
 * The values are written in hex here, but the file holds them in decimal (252 222 148). The reader
 * uses Integer.parseInt, which rejects a 0x prefix.
 */
public int[] gridColor = {0xfc, 0xde, 0x94};

public final int maxNumPlayers = 4;
//Additional clients can 'spectate' once the game has maxNumPlayer clients.
public final int maxNumUsers = 8;
	/**
	 * TCP and UDP use separate port spaces, so both servers can share 6260.
	 */
	public int SERVER_TCP_PORT = 6260;
	public int SERVER_UDP_PORT = 6260;
	/**
	 * Four entries, the same count as maxNumPlayers.
	 */
	public int[] clientUDPPorts = {6261, 6262, 6263, 6264};

public int framesPerSecond = 60;
public float delta = 0.02f;
/**
 * Derived once at construction: 0.02 * 60 = 1.2. Fields are initialised in declaration order, so
 * this must stay below delta and framesPerSecond. Changing either of them later does not update
 * this value.
 */
public float gameSecond = delta * framesPerSecond;
// Landcape speed: 320 pixels in at least 4 seconds.
public float landMovingSpeed = 320.0f / 4;
// Shop speed in pixels per second.
public float shopMovingSpeed = 120.0f;
/**
 * About 80 * 0.7071 = 56.57, and 120 * 0.7071 = 84.85 for the shop below. Both are fixed at
 * construction and do not follow later changes to the straight speeds.
 */
public float landDiagonalMovingSpeed = landMovingSpeed * (float) (1 / Math.sqrt(2));
public float shopDiagonalMovingSpeed = shopMovingSpeed * (float) (1 / Math.sqrt(2));
public float obstacleMovingSpeedFactor = 0.4f;
public final int numFramesBetweenPositions = 3;
/**
 * 3 * 0.02 = 0.06.
 */
public final float timeBetweenPositions = numFramesBetweenPositions * delta;
//The player will return to the lobby if the join timer (in milliseconds) expires before the game starts.
public final long joinTimeout = 12000;
//The player will retry to connect if the join timer (in milliseconds) expires before the game starts.
public final long retryConnectTime = 7000;
//The timeout in milliseconds to retry the approval process for the readyToStart method of game clients.
public final long readyTimeout = 20000;
public final long udpTimeout = 15000;
//The timespan in which the server sends the UDP port and client ID to the client.
public final long udpInitInterval = 3000;
//The minimal timespan in which the server pings clients to recalculate the 'ping' in the scoreboard.
public final long udpPingInterval = 4000;
//The timespan in which a message is sent to prevent the timeout of an inactive user.
public final long aliveMessageInterval = 10000;
//The timespan after which the server or client does not receive a roundtrip alive message assumes a disconnect.
public final long aliveRoundtripTimeout = 20000;
//The largest TCP message body in bytes that the server takes from a client; a larger one disconnects the client.
public final int maxTCPMessageSize = 1 << 20;
//The timespan in which the server sync timers to the client to adjust for network latency.
public final long syncTimersInterval = 400;

public String modelFile = "gamemodel";
/**
 * Copies maxDevelopmentTime (47.5) at construction. A later change to maxDevelopmentTime is not
 * reflected here.
 */
public final float maxTimerDuration = maxDevelopmentTime;
public float developmentTickTime = 7.5f;
public float auctionTickTime = 3.5f;
public long serverLogRoundtripInterval = 12000;
/**
 * A String field read from file takes the rest of the line, with runs of whitespace collapsed to
 * single spaces.
 */
public String masterServerUrl = "http://www.master-server.example";
public String debugMasterServerUrl = "http://dev-server.example";
public String masterServerPath = "/server";
public final long maxGameCloseTime = 5500;
public float summaryFadeSpeed = 1.5f;
public float menuTimerSpeed = 1.0f;
public boolean showActorsInShop = true;
public float auctionChooseBuySellTime = 3.0f;
public float auctionCountdownTime = 3.0f;

public float landAuctionTime = 20.0f;
public float landAuctionPauseTime = 1.0f;
public int landAuctionSellBlinks = 4;
public float landAuctionShowBuyTime = 4.75f;
public float landAuctionShowNoBuyTime = 0.8f;
public float landAuctionStopWalkTime = 0.2f;
public float landAuctionStopSlowdown = 1.5f;
public float landAuctionTimerFastSpeed = 2.75f;

public int humanoidBonusProbability = 25;

public boolean onlyUseOriginalDisplayMode = true;

// Set to true if digits should be drawn for the timer.
public boolean showTimerDigits = false;

public long masterSendAliveTime = 80000;
public long masterRefreshLobbyTime = 5000;

// The default factory position in game units.
public int[] factoryPosition = {47, 26};

public final String defaultMapSkin = "default";
// The map skin that fills in the elements a chosen skin lacks.
public final String DEFAULT_MAP_SKINS = defaultMapSkin;
public int defaultRaceSpeed = 80;
public int hirlingSpeed = 60;
public float matchmakingOutroTime = 2.0f;
// Probability for a player event to happen at the beginning of a round.
public float playerEventChance = 0.275f;

// Duration for playing music before polling times out.
public int maxMusicPollMillis = 100;

/**
 * Final, yet assigned in the constructor. Transient keeps it out of the properties file.
 */
public transient final int os;
public static transient final int OS_WINDOWS = 1;
public static transient final int OS_MAC = 2;
public static transient final int OS_LINUX = 3;

public static final String launcherJar = "launcher.jar";
public static final String launcherTemp = "launcher-update.jar";

/**
 * When read from file, each skin name must be a single token, and the line must hold exactly
 * fifteen names.
 */
public String[] windowSkins = new String[] {
	"Default", "MistSilver", "MistAqua", "Business",				//0, 1, 2, 3
	"Creme", "CremeCoffee", "Moderate", "OfficeSilver2007",		//4, 5, 6, 7
	"Dust", "Nebula", "RavenGraphiteGlass", "NebulaBrickWall",	//8, 9, 10, 11
	"BusinessBlueSteel", "Twilight", "Raven"					//12, 13, 14
};
/**
 * Copies the string at index 0 ("Default") at construction, so later changes to the windowSkins
 * entries leave this value unchanged. windowSkins must stay declared above, since initialisers run
 * in order.
 */
public String defaultWindowSkin = windowSkins[0];
public final String nativeWindowSkin = windowSkins[0];

// Milliseconds.
public long muleWhinnyTimeMin = 3000;
public long muleWhinnyTimeMax = 9000;

/**
 * Passing true makes readFromFile ignore any file whose VERSION line differs from version.
 */
public Properties() {
	super(true);
	final Logger logger = Logger.getLogger(Properties.gameShortName);
	logger.info("VERSION: " + version);
	logger.info("Classpath: " + System.getProperties().get("java.class.path"));
	logger.info("Java VM: " + System.getProperties().get("java.vm.version"));
	logger.info("Java Runtime: " + System.getProperties().get("java.runtime.version"));
	logger.info("OS: " + System.getProperties().get("os.name")
			+ " " +  System.getProperties().get("os.version")
			+ " " +  System.getProperties().get("os.arch"));
	logger.info("Java Library Path: " + System.getProperty("java.library.path"));
	logger.info("Max Memory: " + Runtime.getRuntime().maxMemory());
	logger.info("Avaialble Processors: " + Runtime.getRuntime().availableProcessors());
	// The checks run in this order. Any name containing neither "mac" nor "linux" is treated as
	// Windows.
	String os = System.getProperty("os.name");
	os = os.toLowerCase();
	if (os.contains("mac")) {
		this.os = OS_MAC;
		System.setProperty("com.apple.mrj.application.apple.menu.about.name", Properties.gameName);
	} else if (os.contains("linux")) {
		this.os = OS_LINUX;
	} else {
		this.os = OS_WINDOWS;
	}
	// Runs last, after every field, including os, has its value.
	DebugProperties.setDebugProperties(this);
}
};
