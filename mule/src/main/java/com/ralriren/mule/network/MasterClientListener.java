package com.ralriren.mule.network;

/**
 * Receives the responses of the master server. MasterClient.receiveResponses hands each response
 * to every listener through MasterResponse.accept, which calls the apply method for its type. A
 * listener overrides the ones it needs; the others do nothing.
 */
public class MasterClientListener {
	public void apply(MasterResponse.Login response) {
	}

	public void apply(MasterResponse.Logout response) {
	}

	public void apply(MasterResponse.EnterLobby response) {
	}

	public void apply(MasterResponse.NewGame response) {
	}

	public void apply(MasterResponse.ResumeGame response) {
	}

	public void apply(MasterResponse.FinishGame response) {
	}

	public void apply(MasterResponse.RefreshLobby response) {
	}

	public void apply(MasterResponse.AddChatMessage response) {
	}

	public void apply(MasterResponse.UserInfo response) {
	}

	public void apply(MasterResponse.AvatarImage response) {
	}

	public void apply(MasterResponse.RoundResults response) {
	}

	public void apply(MasterResponse.TestConnection response) {
	}

	public void apply(MasterResponse.StartGame response) {
	}

	public void apply(MasterResponse.Debug response) {
	}
}
