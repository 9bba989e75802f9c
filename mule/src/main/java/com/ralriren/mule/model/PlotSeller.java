package com.ralriren.mule.model;

import com.ralriren.mule.MuleMath;
import com.ralriren.mule.Properties;
import com.ralriren.mule.model.map.PlanetMap;
import com.ralriren.mule.model.map.PlanetTile;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Random;
import java.util.logging.Logger;

/**
 * Handles sale of land.
 */
public class PlotSeller implements Serializable {

   /**
    * Bump this only when serialized fields change incompatibly, since instances are serialized.
    */
   private static final long serialVersionUID = 1L;

   private static Logger logger = Logger.getLogger("mule");

   // Chance of a colony auction every plot
   private static float[] colonyAuctionProbabilities = new float[]{ 0.691462f, 0.446211f, 0.216528f };

   /**
    * Shared source for both the chance roll and the plot pick. Each colony-auction call uses one
    * nextFloat while the index is in range, plus one nextInt when a plot is picked.
    */
   private Random random;

   // Auctions in the world, plot and price
   private Queue<PlanetTile> playerLandAuctions = new LinkedList<PlanetTile>();
   private PlanetTile colonyAuctionTile = null;
   private int colonyAuctionIndex = -1;
   private int landPrice = Properties.mule.landAuctionPrice;

   // Set all these variables after each auction
   private int landPriceAccumulator = 0;
   private int auctionSetSize = 0;
   private int landSellPrice = 0;
   private boolean startingAuctionSet = true;
   private PlanetTile lastBoughtLand;
   /**
    * Holds -1 until the first colony auction is generated, so no round counts as generated before
    * then.
    */
   private int lastRoundGenerated = -1;

   /**
    * Creates a PlotSeller object.
    * @param random Used to decide when land will be put on auction and which plot is put on auction
    */
   public PlotSeller( Random random ) {
      this.random = random;
   }

   /**
    * Gets wether the was any land auction.
    * @return Wether the was any land auction
    */
   public boolean hasAuction() {
      return getAuctionTile() != null;
   }

   /**
    * Gets the number of player land auctions in the world.
    * @return The number of player land auctions in the world
    */
   public int numPlayerAuctions() {
      return playerLandAuctions.size();
   }

   /**
    * Gets the tile that is being auctioned.
    * @return The tile that is being auctioned
    */
   public PlanetTile getAuctionTile() {
      // Queued player plots always come before the colony plot, and finishAuction consumes them in
      // the same order.
      if( !playerLandAuctions.isEmpty() ) {
         return playerLandAuctions.peek();
      }
      else return colonyAuctionTile;
   }

   /**
    * Gets the price of the land being auctioned.
    * @return The price of the land being auctioned
    */
   public int getAuctionPrice() {
      return landPrice;
   }

   /**
    * Gets if all the planned auctions for the round have been generated.
    * @param round The round to check generated auctions for
    * @return If all the planned auctions for the round have been generated
    */
   public boolean hasGeneratedColonyAuctions( int round ) {
      // True for the current round and every earlier one once any colony auction has been
      // generated.
      return round <= lastRoundGenerated;
   }

   /**
    * Generates the next auction if there is one, without accumulating land auctions.
    * @param map Used to retreive the position of the shop and the land owners
    * @param round The round that the auction will take place in
    * @return If a new auction was created
    */
   public boolean generateNextColonyAuction( PlanetMap map, int round ) {

      // The first call in a new round starts at index 0 and opens a new auction set. Each later
      // call in the same round moves on to the next probability.
      if (round != lastRoundGenerated) {
         lastRoundGenerated = round;
         colonyAuctionIndex = 0;
         startingAuctionSet = true;
      }
      else {
         colonyAuctionIndex++;
      }

      // Decide if there will be an auction
      boolean generateAuction = false;
      // With three probabilities, a round can have at most three colony auctions. Calls past the
      // end never generate one.
      if (colonyAuctionIndex < colonyAuctionProbabilities.length) {
         float auctionChance = colonyAuctionProbabilities[colonyAuctionIndex];
         // nextFloat returns a value in [0, 1), so the chance is the probability that an auction
         // happens.
         generateAuction = random.nextFloat() <= auctionChance;
      }

      if (Properties.mule.testLandAuction) {
      }

      if( generateAuction ) {

         // Generate the auction, as long as it won't be the same as the shop
         ArrayList<PlanetTile> unassignedPlots = new ArrayList<PlanetTile>( map.getXSize()*map.getYSize() );
         PlanetTile shopTile = map.getShopTile();
         for( int x=0; x<map.getXSize(); x++ ) {
            for( int y=0; y<map.getYSize(); y++ ) {
               PlanetTile tile = map.getTile( x, y );
               // Only unowned tiles qualify, and the shop tile is never auctioned even though it
               // has no owner.
               if( tile.getOwner() == null && tile != shopTile ) {
                  unassignedPlots.add( tile );
               }
            }
         }

         // When every plot is owned, the roll is cancelled and colonyAuctionTile keeps whatever
         // value it had.
         if( unassignedPlots.size() > 0 ) {
            colonyAuctionTile = unassignedPlots.get( random.nextInt( unassignedPlots.size() ) );
         }
         else generateAuction = false;
      }

      if (generateAuction) {
         logger.info( "Colony sells plot #" + (colonyAuctionIndex + 1) );
      }
      else logger.info( "Colony doesn't sell a plot" );

      return generateAuction;
   }

   /**
    * Determines the price of the land auction.
    * @param model The game model
    * @return Wether a land auction started
    */
   public boolean beginAuction( GameModel model ) {

      if( !hasAuction() ) {
         return false;
      }

      if( startingAuctionSet ) {
         logger.info( "Starting auction set" );
         // Starting from a player auction, or the first colony auction in the round
         // Average the prices from last auction set

         if( auctionSetSize > 0 ) {
            // The new set's price is the average sell price of the previous set minus 60, using
            // integer division. For example, sales at 200 and 140 give 340 / 2 - 60 = 110. With no
            // previous set, the last landPrice is kept.
            landPrice = landPriceAccumulator / auctionSetSize - 60;
            landPriceAccumulator = 0;
            auctionSetSize = 0;
         }
      }
      else {
         // Land owned by player or colony but they didn't find a buyer - chance to sell again
         // Same price as last time, less something
         landPrice = landSellPrice - 60;
      }
      // The floor of 80 applies before rounding with MuleMath.closest, so the two steps can't be
      // swapped without changing results.
      landPrice = Math.max( landPrice, 80 );
      landPrice = MuleMath.closest( landPrice, 4 );
      logger.info( "Land auction price: $" + landPrice );

      return true;
   }

   /**
    * Finishes the auction and calculates what to do next.
    * @param winner The player that won the auction, set to null if won by nobody
    * @param price Price that the plot was bought for if one was bought
    * @return If the land was purchased
    */
   public boolean finishAuction( Player winner, int price, PlanetMap map ) {

      boolean sold;
      PlanetTile auctionTile;
      // This takes the same tile that getAuctionTile returned. Player plots are removed from the
      // queue here, while the colony tile is left in place.
      if( !playerLandAuctions.isEmpty() ) {
         auctionTile = playerLandAuctions.poll();
      }
      else auctionTile = colonyAuctionTile;

      // If someone won deduct payment and set new owner and lower land price
      if( winner != null && winner.getMoney() >= price ) {
         winner.setMoney( winner.getMoney() - price );

         // Give the money to previous owner
         Player previousOwner = auctionTile.getOwner();
         // Colony-owned land has a null owner, so the money is not paid to anyone.
         if( previousOwner != null ) {
            previousOwner.setMoney( previousOwner.getMoney() + price );
         }

         // Assign to new owner
         auctionTile.setOwner( map, winner );
         landSellPrice = price;
         lastBoughtLand = auctionTile;

         sold = true;
      }
      else {
         // An unsold plot still records a notional price, which pulls the next set's average down.
         // For example, landPrice 120 gives 120 / 2 + 52 = 112.
         landSellPrice = landPrice/2 + 52; // Sell at a loss/NPV
         sold = false;
      }

      // Setup for the next auction
      auctionSetSize++;
      landPriceAccumulator += landSellPrice;
      // The next beginAuction in this set reuses landSellPrice minus 60. It averages again only
      // after sellLand is called or a new round starts.
      startingAuctionSet = false;
      auctionTile.setForSale( false );

      return sold;
   }

   /**
    * Puts a player's plot of land up for sale.
    * @param player The player to put a plot of land up for sale
    * @param tile The tile to put up for sale, can be null in which case no land is put up for sale
    */
   public boolean sellLand( Player player, PlanetTile tile ) {

      if( tile == null ) {
         return false;
      }

      // Stops the same tile from being queued twice.
      if( tile.isForSale() ) {
         return false;
      }

      // Only the tile's current owner can put it up for sale.
      if( tile.getOwner() != player ) {
         return false;
      }

      tile.setForSale( true );
      playerLandAuctions.add( tile );

      // Adds a player plot to an auction
      startingAuctionSet = true;
      player.setSellLand( false );

      return true;
   }

   /**
    * Gets the last plot that was bought, for updating graphics.
    * @return The last plot that was bought
    */
   public PlanetTile getLastBoughtLand() {
      return lastBoughtLand;
   }

   /**
    * Clears all auctions and starts a new auction process.
    */
   public void clearAuctions() {
      // Also clears colonyAuctionTile, so hasAuction returns false until the next plot is
      // generated.
      playerLandAuctions.clear();
      colonyAuctionTile = null;
   }
}
