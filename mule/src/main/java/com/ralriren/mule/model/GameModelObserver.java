/*
 * Callback contract for listeners on the game model, which receive each event as one of the kinds
 * below plus a loose list of arguments that varies by kind.
 */
package com.ralriren.mule.model;

public interface GameModelObserver
{	
	public enum Event
	{
		LAND_CLAIMED,
		
		USER_ADDED,
		
		USER_REMOVED,
		
		SET_AI_PLAYER,
		
		USER_READY,
		
		USER_STATISTICS,
		
		BUYING,
		
		TOO_EXPENSIVE,
		
		OUT_OF_STOCK,
		
		ASSAY,
		
		MY_USER,
		
		SERVER_USER,
		
		PLAYERS_RANK_ORDER_UPDATED,
		
		SET_GAME_INFO,
		
		GAME_STARTED,
		
		NEXT_ROUND,
		
		SELL,
		
		TRADE_ASSAY,
	}
	
	public void notifyEvent(Event event, Object... parameters);

}
