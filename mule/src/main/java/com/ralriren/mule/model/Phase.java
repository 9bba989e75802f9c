/*
 * Lists the game's phases, from connecting and lobby through land, development, production,
 * per-resource collection and auctions, to the summary.
 */
package com.ralriren.mule.model;

public enum Phase {

    CONNECT,
    RECONNECT,
    GAME_LOBBY,
    INTRO,
    HIRE,
    LAND_GRANT,
    LAND_RUSH,
    LAND_AUCTION,
    PLAYER_EVENT,
    COLONY_EVENT_A,
    DEVELOPMENT,
    FAST_DEVELOPMENT,
    PRODUCTION,
    COLONY_EVENT_B,
    COLLECTION,
    COLLECTION_CRYSTITE,
    COLLECTION_SMITHORE,
    COLLECTION_ENERGY,
    COLLECTION_FOOD,
    AUCTION_CRYSTITE,
    AUCTION_SMITHORE,
    AUCTION_ENERGY,
    AUCTION_FOOD,
    SUMMARY;
    
}
