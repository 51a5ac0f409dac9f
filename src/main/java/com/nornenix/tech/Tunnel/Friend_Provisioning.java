package com.nornenix.tech.Tunnel;

public interface Friend_Provisioning {

    /**
     * Told by Friend_CredentialCheck whether a provisioning answer came back.
     */
    interface ReceiveProvInfoInterface {
        void responseReceived(boolean responseReceived);
    }
}
