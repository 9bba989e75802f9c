/*
 * Base visitor for network messages, with one apply overload for each UDPMessage and TCPMessage
 * type it lists. Message declares accept(MessageReceiver), so each message can call the overload
 * for its own type. Every overload here has an empty body, so a subclass overrides only the
 * messages it handles and any other message is ignored without error. Java picks the overload from
 * the argument's compile-time type, so the message's accept must pass itself where its static type
 * is the concrete message class.
 */
package com.ralriren.mule.network;

/**
 * Abstract even though nothing is abstract, so only a subclass can be created, one that chooses
 * which apply overloads to handle.
 */
public abstract class MessageReceiver {

	public void apply(UDPMessage.PositionMessage message) {
	}

	public void apply(UDPMessage.UDPInitMessage message) {
	}

	public void apply(UDPMessage.PlayerAuctionStateMessage message) {
	}

	public void apply(UDPMessage.TotalAuctionStateMessage message) {
	}

	public void apply(UDPMessage.SynchronizeTimerMessage message) {
	}

	public void apply(TCPMessage.LandAuctionStartMessage message) {
	}

	public void apply(TCPMessage.ChooseDirectionMessage message) {
	}

	public void apply(TCPMessage.JoinMessage message) {
	}

	public void apply(TCPMessage.PlayerJoinMessage message) {
	}

	public void apply(TCPMessage.JoinSuccessfulMessage messge) {
	}

	public void apply(TCPMessage.UserLeftMessage message) {
	}

	public void apply(TCPMessage.UserDisconnectedMessage message) {
	}

	public void apply(TCPMessage.KickUserMessage message) {
	}

	public void apply(TCPMessage.ReadyMessage message) {
	}

	public void apply(TCPMessage.ServerInfoMessage message) {
	}

	public void apply(TCPMessage.BeginTransactionMessage message) {
	}

	public void apply(TCPMessage.TransactionMessage message) {
	}

	public void apply(TCPMessage.CancelTransactionMessage message) {
	}

	public void apply(TCPMessage.EndTransactionMessage message) {
	}

	public void apply(TCPMessage.TimerStartedMessage message) {
	}

	public void apply(TCPMessage.TimerFinishedMessage message) {
	}

	public void apply(TCPMessage.EnterShopMessage message) {
	}

	public void apply(TCPMessage.GameModelMessage message) {
	}

	public void apply(TCPMessage.AliveMessage message) {
	}

	public void apply(TCPMessage.ChatMessage message) {
	}

	public void apply(TCPMessage.PlantBuyMessage message) {
	}

	public void apply(TCPMessage.AssayBuyMessage message) {
	}

	public void apply(TCPMessage.WampusHuntMessage message) {
	}

	public void apply(TCPMessage.WampusCatchMessage message) {
	}

	public void apply(TCPMessage.WampusRewardMessage message) {
	}

	public void apply(TCPMessage.ReconnectJoinMessage m) {
	}

	public void apply(TCPMessage.ReconnectReadyMessage m) {
	}

	public void apply(TCPMessage.BuyLandMessage m) {
	}

	public void apply(TCPMessage.GambleMessage m) {
	}

	public void apply(TCPMessage.AIJoinMessage m) {
	}

	public void apply(TCPMessage.ContinueMessage m) {
	}

	public void apply(TCPMessage.AssayMessage m) {
	}

	public void apply(TCPMessage.PlayerJoinSuccessfulMessage m) {
	}

	public void apply(TCPMessage.LandGrantStartMessage m) {
	}

	public void apply(TCPMessage.LandClaimMessage m) {
	}

	public void apply(TCPMessage.LandGrantedMessage m) {
	}

	public void apply(TCPMessage.LandGrantContinueMessage m) {
	}

	public void apply(TCPMessage.AvatarPassiveMessage m) {
	}

	public void apply(TCPMessage.AvatarActionMessage m) {
	}

	public void apply(TCPMessage.AvatarFinishMessage m) {
	}

	public void apply(TCPMessage.FastDevelopmentMessage m) {
	}

	public void apply(TCPMessage.SynchronizedCheckMessage m) {
	}

	public void apply(TCPMessage.GameSettingsMessage m) {
	}

	public void apply(TCPMessage.SystemChatMessage m) {
	}

	public void apply(TCPMessage.PlayerUnjoinMessage m) {
	}

	public void apply(TCPMessage.StoreClosedMessage m) {
	}
}
