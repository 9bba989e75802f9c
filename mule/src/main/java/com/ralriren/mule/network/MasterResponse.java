/*
 * Parses the master server's HTTP replies, which are text lines of the form name = "value", into a
 * sorted name-to-value map, and offers typed getters over that map. read() must run before any
 * getter: it fills the map, then throws MasterResponseException if nothing was parsed (unless the
 * subclass accepts empty results) or if an "error" value is present. Each nested subclass stands
 * for one kind of reply; several override read() to call the base parse first and then copy typed
 * fields out of the map. Most subclasses pass themselves to the matching MasterClientListener
 * overload in accept(), and RefreshLobby builds its User, Game and Message entries from
 * index-suffixed keys such as "user_name0" and "user_name1".
 */
package com.ralriren.mule.network;

import com.ralriren.mule.model.GameInfo;
import com.ralriren.mule.model.GameMode;
import com.ralriren.mule.model.UserStatistics;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Base class for responses received from the master server. The response can
 * represent an error. It can also be empty if the response type accepts empty
 * results.
 */

public abstract class MasterResponse {

	/** Logger */
	private static Logger logger = Logger.getLogger("mule");

	/** Variables received from the server */
	private TreeMap<String, String> values = new TreeMap<String, String>();

	/** Previously received response. Can be printed in case of an error */
	private String result;

	/**
	 * Subclasses return true when a reply with no name/value pairs is valid; otherwise read()
	 * throws on an empty map.
	 */
	protected boolean acceptsEmptyResult() {
		return false;
	}

	/*******************************************************************************
	 * Reading
	 ******************************************************************************/

	/**
	 * Read from the the master server
	 * 
	 * @param urlc
	 *            URL connection
	 * @throws IOException
	 */
	public void read(HttpURLConnection urlc) throws IOException {
		// Read from the master server
		values.clear();
		// The whole body is read before parsing. readLine strips line endings, so "\n" is appended
		// to each line, and the last line too, because the value pattern needs a newline right
		// after the closing quote.
		InputStream in = urlc.getInputStream();
		BufferedReader r = new BufferedReader(new InputStreamReader(in));
		String str = "";
		for (String line; (line = r.readLine()) != null;)
			str += line + "\n";

		// Parse received values
		result = str;
		if (str.length() > 0) {
			// Example: the body name = "Bob" newline rank = "3" newline yields two matches, so the
			// map gets name to Bob and rank to 3. A name seen twice keeps its last value.
			Matcher matcher = pattern.matcher(str);
			while (matcher.find()) {
				// The pattern has exactly two groups, so this loop runs once per match and pairs
				// group 1 (the name) with group 2 (the value).
				for (int i = 1; i <= matcher.groupCount(); i += 2) {
					String name = matcher.group(i);
					String value = matcher.group(i + 1);
					values.put(name, value);
				}
			}
		}

		// The empty check comes first. A reply holding only error = "..." is not empty, so it
		// reaches isError and its text becomes the exception message.
		if (values.isEmpty() && !acceptsEmptyResult())
			throw new MasterResponseException(
					"Master response has no values", result, null);

		if (isError())
			throw new MasterResponseException(getError(), result, null);
	}

	public void logValues() {
		// Entries come out in key order because the map is a TreeMap.
		logger.warning(getClass().getSimpleName() + " values:");
		for (Map.Entry<String, String> entry : values.entrySet()) {
			logger.warning(" " + entry.getKey() + " = \"" + entry.getValue()
					+ "\"");
		}
	}

	/*******************************************************************************
	 * Error
	 ******************************************************************************/

	void error(String error) {
		// All parsed values are dropped, so afterwards isError is true and every other getter
		// returns null. A null message is stored as "unknown error".
		values.clear();
		values.put("error", error == null ? "unknown error" : error);
	}

	public boolean isEmpty() {
		return values.isEmpty();
	}

	public boolean isError() {
		return getString("error") != null;
	}

	public String getError() {
		return getString("error");
	}

	/*******************************************************************************
	 * Get values
	 ******************************************************************************/

	protected boolean hasValue(String name) {
		return values.get(name) != null;
	}

	/**
	 * Returns null for an absent name. getInt and getLong rely on this: parseInt and parseLong
	 * throw NumberFormatException on null, so a missing key is reported through parseException
	 * just like a malformed one.
	 */
	protected String getString(String name) {
		String value;
		value = values.get(name);
		return value;
	}

	protected int getInt(String name) {
		try {
			return Integer.parseInt(getString(name));
		} catch (NumberFormatException ex) {
			throw parseException(name, ex);
		}
	}

	protected long getLong(String name) {
		try {
			return Long.parseLong(getString(name));
		} catch (NumberFormatException ex) {
			throw parseException(name, ex);
		}
	}

	protected boolean getBoolean(String name) {
		String value = getString(name);
		// A missing flag is an error, unlike a present but unrecognised value.
		if (value == null)
			throw parseException(name, "Boolean value is null");
		// Only "1" or "true" in any letter case count as true; any other text, such as "0" or
		// "yes", gives false.
		if (value.equals("1") || value.equalsIgnoreCase("true"))
			return true;
		return false;
	}

	protected String getDate(String name) {
		try {
			// Converts a year-month-day hour:minute:second timestamp into a short weekday name
			// followed by hour:minute for display. Both formats are shared statics.
			Date date = inputDateFormat.parse(getString(name));
			String formatted = outputDateFormat.format(date);
			return formatted;
		} catch (ParseException ex) {
			throw parseException(name, ex);
		}
	}

	/*******************************************************************************
	 * Private methods
	 ******************************************************************************/

	private MasterResponseException parseException(String name, String error) {
		return new MasterResponseException("Failed to read " + name + ": "
				+ error, result, null);
	}

	private MasterResponseException parseException(String name, Exception ex) {
		// The cause is kept so its stack trace survives, and the exception message also carries
		// the raw reply.
		return new MasterResponseException("Failed to read " + name + ": "
				+ ex.getMessage(), result, ex);
	}

	/**
	 * Matches optional whitespace, a word-character name, "=", a double-quoted value and a newline
	 * directly after the closing quote. The lazy value plus DOTALL lets a value span lines, ending
	 * at the first quote that is followed by a newline.
	 */
	private static Pattern pattern = Pattern.compile(
			"\\s*(\\w+)\\s*=\\s*\"(.*?)\"\n", Pattern.DOTALL);

	private static SimpleDateFormat inputDateFormat = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss");
	private static SimpleDateFormat outputDateFormat = new SimpleDateFormat(
			"EEE, HH:mm");

	@Override
	public String toString() {
		// Returns the raw reply text, which stays null until read() has stored a body.
		return result;
	}

	/**
	 * Each subclass either calls the listener overload for its own type or leaves this body empty,
	 * in which case the listener never sees that reply.
	 */
	public abstract void accept(MasterClientListener clientListener);

	public static class Login extends MasterResponse {
		private long userId = 0;
		private boolean wrongPassword = false;

		public Login() {
		}

		@Override
		public void accept(MasterClientListener clientListener) {
			clientListener.apply(this);
		}

		@Override
		public void read(HttpURLConnection urlc) throws IOException {
			// The base parse has already thrown on an empty reply or an "error" value. The checks
			// below do not throw: a wrong "magic_string", including a missing one, is turned into
			// an error through error(), so callers must test isError().
			super.read(urlc);
			if (!"mule".equalsIgnoreCase(getString("magic_string"))) {
				error("Master server is invalid or not responding");
				return;
			}
			// Maintenance, version and race replies return early, leaving userId at 0 and
			// wrongPassword false.
			if (isMaintenance())
				return;
			if (isWrongVersion())
				return;
			if (isRaceUnknown())
				return;

			String value = getString("wrong_password");
			// Only the exact text "true" marks a wrong password; in every other case "user_id" is
			// required, and getLong throws if it is missing or not a number.
			if (value != null && value.equals("true"))
				wrongPassword = true;
			else {
				userId = getLong("user_id");
			}
		}

		public String getName() {
			return getString("name");
		}

		public long getUserId() {
			return userId;
		}

		public String getRace() {
			return getString("race");
		}

		public boolean isWrongPassword() {
			return wrongPassword;
		}

		public boolean isNoUsername() {
			// True whenever userId stayed 0: after an early return, after a wrong password, or
			// when the server sent a user ID of 0.
			return userId == 0;
		}

		public boolean isMaintenance() {
			return getMaintenance() != null;
		}

		public boolean isWrongVersion() {
			// The mere presence of a "version" value signals a version mismatch; its content is
			// not checked here.
			return getVersion() != null;
		}

		public boolean isRaceUnknown() {
			String value = getString("unknown_race");
			return value != null && value.equals("true");
		}

		public String getMaintenance() {
			return getString("maintenance");
		}

		public String getVersion() {
			return getString("version");
		}
	}

	public static class Logout extends MasterResponse {
		@Override
		public void accept(MasterClientListener clientListener) {
			clientListener.apply(this);
		}
	}

	public static class EnterLobby extends MasterResponse {

		@Override
		public void accept(MasterClientListener clientListener) {
			clientListener.apply(this);
		}

		@Override
		public void read(HttpURLConnection urlc) throws IOException {
			super.read(urlc);

		}

		public String getWelcomeText() {
			return getString("welcome_text");
		}

		public int getLastMessageId() {
			return getInt("last_message_id");
		}

	}

	public static class NewGame extends MasterResponse {
		@Override
		public void accept(MasterClientListener clientListener) {
			clientListener.apply(this);
		}

		public long getGameID() {
			return getLong("game_id");
		}

		public int getCoordinate() {
			return getInt("coordinate");
		}

		public String getServerAddress() {
			return getString("server_address");
		}
	}

	public static class ResumeGame extends MasterResponse {

		@Override
		public void accept(MasterClientListener clientListener) {
			clientListener.apply(this);
		}
	}

	public static class FinishGame extends MasterResponse {

		@Override
		public void accept(MasterClientListener clientListener) {
			clientListener.apply(this);
		}
	}

	public static class RefreshLobby extends MasterResponse {

		public static class User {
			private long id;
			private String name;
			private String loginTime;
			private int rank;

			User(RefreshLobby resp, int index) {
				// Every key carries the entry index, so the user at index 2 reads "user_id2",
				// "user_name2", "user_login_time2" and "user_rank2". A missing numeric key throws.
				id = resp.getLong("user_id" + index);
				name = resp.getString("user_name" + index);
				loginTime = resp.getDate("user_login_time" + index);
				rank = resp.getInt("user_rank" + index);
			}

			public String getName() {
				return name;
			}

			public long getId() {
				return id;
			}

			public String getLoginTime() {
				return loginTime;
			}

			public int getRank() {
				return rank;
			}
		}

		public static class Game {
			private long id;
			private String name;
			private String nameAndCoordinate;
			private String address;
			private String status;
			private GameMode mode;
			private String users;
			private boolean allowSpectators;
			private int round;
			private int numRounds;
			private long[] userIds;
			private long hostUserId;
			private String hostName;
			private String reliability;
			private static final int RELIABILITY_UNKNOWN = -1;

			private Game(RefreshLobby resp, int index) {
				id = resp.getLong("game_id" + index);
				name = resp.getString("game_name" + index);
				address = resp.getString("game_address" + index);
				status = resp.getString("game_status" + index);
				mode = GameMode.get(resp.getString("game_mode" + index));
				allowSpectators = resp.getBoolean("game_spectators" + index);
				round = resp.getInt("game_round" + index);
				numRounds = resp.getInt("game_num_rounds" + index);
				hostUserId = resp.getLong("host_user_id" + index);
				hostName = resp.getString("host_name" + index);

				// A reliability of -1 shows as "Pending"; otherwise the value and category are
				// joined, so 87 with category C gives "87% C".
				int reliabilityValue = resp.getInt("host_reliability" + index);
				String category = resp.getString("host_category" + index);
				if (reliabilityValue == RELIABILITY_UNKNOWN)
					reliability = "Pending";
				else
					reliability = reliabilityValue + "% " + category;

				// User keys carry two indexes, so the third user of game 1 is "game_1_user_id2".
				// The host stays in userIds but is left out of the name list: IDs 5, 7, 9 with
				// host 7 give "name0, name2".
				int numUsers = resp.getInt("game_num_users" + index);
				StringBuilder sb = new StringBuilder();
				userIds = new long[numUsers];
				for (int i = 0; i < numUsers; i++) {
					userIds[i] = resp.getLong("game_" + index + "_user_id" + i);
					if (userIds[i] != hostUserId) {
						if (sb.length() > 0)
							sb.append(", ");
						sb.append(resp.getString("game_" + index
								+ "_user_name" + i));
					}
				}
				users = sb.toString();

				int coordinate = resp.getInt("game_coord" + index);
				// The coordinate text is added to the name only when GameInfo accepts the
				// coordinate.
				if (GameInfo.validCoordinate(coordinate))
					nameAndCoordinate = name + " "
							+ GameInfo.coordinateToString(coordinate);
				else
					nameAndCoordinate = name;
			}

			public String getName() {
				return name;
			}

			public String getNameAndCoordinate() {
				return nameAndCoordinate;
			}

			public String getAddress() {
				return address;
			}

			public String getStatus() {
				return status;
			}

			public GameMode getMode() {
				return mode;
			}

			public String getHostName() {
				return hostName;
			}

			public String getReliability() {
				return reliability;
			}

			public boolean isAllowSpectators() {
				return allowSpectators;
			}

			public long getId() {
				return id;
			}

			public String getUsers() {
				return users;
			}

			public long[] getUserIds() {
				return userIds;
			}

			public int getRound() {
				return round;
			}

			public int getNumRounds() {
				return numRounds;
			}

			public long getHostUserId() {
				return hostUserId;
			}
		}

		public static class Message {
			private long id;
			private long userId;
			private String name;
			private String text;

			Message(RefreshLobby resp, int index) {
				id = resp.getLong("message_id" + index);
				userId = resp.getLong("message_user_id" + index);
				name = resp.getString("message_name" + index);
				text = resp.getString("message_text" + index);
			}

			public long getUserId() {
				return userId;
			}

			public long getId() {
				return id;
			}

			public String getName() {
				return name;
			}

			public String getText() {
				return text;
			}
		}

		private User[] users;
		private Game[] games;
		private Message[] messages;

		private String updateTime;

		@Override
		protected boolean acceptsEmptyResult() {
			return true;
		}

		@Override
		public void accept(MasterClientListener clientListener) {
			clientListener.apply(this);
		}

		@Override
		public void read(HttpURLConnection urlc) throws IOException {
			super.read(urlc);
			// The arrays are not reset. Each one is rebuilt only when its count key is present;
			// otherwise it keeps its previous value, null on a fresh object.
			updateTime = getString("update_time");

			if (hasValue("num_users")) {
				// The array is filled in a local and assigned only at the end, so an entry that
				// fails to parse throws without replacing the field.
				User[] users = new User[getInt("num_users")];
				for (int i = 0; i < users.length; i++)
					users[i] = new User(this, i);
				this.users = users;
			}

			if (hasValue("num_games")) {
				Game[] games = new Game[getInt("num_games")];
				for (int i = 0; i < games.length; i++)
					games[i] = new Game(this, i);
				this.games = games;
			}

			if (hasValue("num_messages")) {
				Message[] messages = new Message[getInt("num_messages")];
				for (int i = 0; i < messages.length; i++)
					messages[i] = new Message(this, i);
				this.messages = messages;
			}
		}

		public String getUpdateTime() {
			return updateTime;
		}

		public User[] getUsers() {
			return users;
		}

		public Game[] getGames() {
			return games;
		}

		public Message[] getMessages() {
			return messages;
		}
	}

	public static class AddChatMessage extends MasterResponse {
		@Override
		public void accept(MasterClientListener clientListener) {
			clientListener.apply(this);
		}
	}

	public static class UserInfo extends MasterResponse {
		private long userId;

		private int rank;
		private UserStatistics.GameModeStatistics statistics;

		public UserInfo(long userId) {
			this.userId = userId;
			rank = 0;
		}

		@Override
		public void read(HttpURLConnection urlc) throws IOException {
			super.read(urlc);

			// exists() throws if "user_exists" is missing. Rank and statistics are read only for
			// an existing user, so rank stays 0 and statistics stays null otherwise.
			if (exists()) {
				// Read rank
				rank = getInt("rank");

				// Read statistics
				if (getBoolean("user_statistics")) {
					// Statistics are built only when the "user_statistics" flag is true, so
					// getStatistics() can return null even for an existing user.
					statistics = new UserStatistics.GameModeStatistics(
							getInt("games_finished"), getInt("games_won"),
							getInt("games_started"), getInt("games_abandoned"),
							getInt("personal_score"), getInt("colony_score"),
							getInt("total_score"));
				}
			}
		}

		/**
		 * Get user ID
		 * 
		 * @return Value
		 */
		public long getUserId() {
			return userId;
		}

		/**
		 * Get user rank
		 * 
		 * @return Value
		 */
		public int getRank() {
			return rank;
		}

		@Override
		public void accept(MasterClientListener clientListener) {
			clientListener.apply(this);
		}

		public boolean exists() {
			return getBoolean("user_exists");
		}

		public UserStatistics.GameModeStatistics getStatistics() {
			return statistics;
		}

		public String getRace() {
			return getString("race");
		}

		public String getIpAddress() {
			return getString("ip");
		}
	}

	public static class AvatarImage extends MasterResponse {
		private final long userId;
		private boolean exists;
		private InputStream in;

		public AvatarImage(long userId) {
			this.userId = userId;
			exists = false;
			in = null;
		}

		@Override
		public void read(HttpURLConnection urlc) throws IOException {
			// Branches on the Content-type header. An absent or unrecognised type is parsed as a
			// normal text reply, so error and empty replies still throw. "image" keeps the unread
			// stream for getInputStream(). "none" reads nothing, so result stays null.
			String contentType = urlc.getHeaderField("Content-type");
			if (contentType == null) {
				super.read(urlc);
			} else if (contentType.equals("image")) {
				logger.info("Master Response: Got avatar image for user ID "
						+ userId);
				in = urlc.getInputStream();
				exists = true;
			} else if (contentType.equals("none")) {
				exists = false;
			} else {
				super.read(urlc);
			}
		}

		public long getUserId() {
			return userId;
		}

		public boolean hasImage() {
			return exists;
		}

		public InputStream getInputStream() {
			return in;
		}

		@Override
		public void accept(MasterClientListener clientListener) {
			clientListener.apply(this);
		}
	}

	public static class UserJoin extends MasterResponse {

		/**
		 * Empty, so listeners get no callback for this reply. The same holds for UserLeft,
		 * FinishRound, RegisterUser, SaveLog, SaveChat and Alive.
		 */
		@Override
		public void accept(MasterClientListener clientListener) {
		}

	}

	public static class UserLeft extends MasterResponse {

		@Override
		public void accept(MasterClientListener clientListener) {
		}

	}

	public static class RoundResults extends MasterResponse {

		@Override
		public void accept(MasterClientListener clientListener) {
			clientListener.apply(this);
		}
	}

	public static class FinishRound extends MasterResponse {

		@Override
		public void accept(MasterClientListener clientListener) {
		}
	}

	public static class RegisterUser extends MasterResponse {
		private long userId = 0;

		@Override
		public void accept(MasterClientListener clientListener) {
		}

		@Override
		public void read(HttpURLConnection urlc) throws IOException {
			super.read(urlc);
			// "user_id" is required here; getLong throws if it is missing.
			userId = getLong("user_id");

		}

		public long getUserId() {
			return userId;
		}

	}

	public static class SaveLog extends MasterResponse {

		@Override
		public void accept(MasterClientListener clientListener) {
		}

	}

	public static class SaveChat extends MasterResponse {

		@Override
		public void accept(MasterClientListener clientListener) {
		}

	}

	public static class TestConnection extends MasterResponse {
		@Override
		public void accept(MasterClientListener clientListener) {
			clientListener.apply(this);
		}

		public boolean isSuccess() {
			String value = getString("success");
			// Only the exact text "true" counts as success; a missing value gives false.
			return value != null && value.equals("true");
		}

		public String getSocketError() {
			// Prefers "socket_error" and falls back to the general "error" value; when both are
			// absent the result is null.
			String error = getString("socket_error");
			if (error == null)
				return getError();
			else
				return error;
		}
	}

	public static class StartGame extends MasterResponse {
		@Override
		public void accept(MasterClientListener clientListener) {
			clientListener.apply(this);
		}
	}

	public static class Alive extends MasterResponse {
		@Override
		public void accept(MasterClientListener clientListener) {
		}
	}

	public static class Debug extends MasterResponse {

		@Override
		public void accept(MasterClientListener clientListener) {
			clientListener.apply(this);
		}
	}
}
