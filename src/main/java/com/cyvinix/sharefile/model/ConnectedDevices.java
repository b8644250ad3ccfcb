package com.cyvinix.sharefile.model;

/**
 * Shared state of one Wi-Fi Direct connection: both devices' names, the owner's and the member's
 * addresses and this device's role. Each side's FileServerService listens on its own port, and the
 * other side's FileTransferService sends to it.
 */
public class ConnectedDevices {

    private static final int OWNER_PORT = 8988;
    private static final int MEMBER_PORT = 8989;

    private String myName;
    private String yourName;
    private String ownerIp;
    private String memberIp;
    private boolean owner;
    private boolean member;

    public String getMyName() {
        return myName;
    }

    public void setMyName(String myName) {
        this.myName = myName;
    }

    public String getYourName() {
        return yourName;
    }

    public void setYourName(String yourName) {
        this.yourName = yourName;
    }

    public String getOwnerIp() {
        return ownerIp;
    }

    public void setOwnerIp(String ownerIp) {
        this.ownerIp = ownerIp;
    }

    public String getMemberIp() {
        return memberIp;
    }

    public void setMemberIp(String memberIp) {
        this.memberIp = memberIp;
    }

    public boolean isOwner() {
        return owner;
    }

    public void setOwner(boolean owner) {
        this.owner = owner;
    }

    public boolean isMember() {
        return member;
    }

    public void setMember(boolean member) {
        this.member = member;
    }

    public int getOwnerPort() {
        return OWNER_PORT;
    }

    public int getMemberPort() {
        return MEMBER_PORT;
    }
}
