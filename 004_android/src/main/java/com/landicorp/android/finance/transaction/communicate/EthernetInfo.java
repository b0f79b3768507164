/*
 * Holds one snapshot of the static Ethernet settings. Ethernet.getInfo fills it, and
 * Ethernet.applyChange compares snapshots to decide whether the port must be cycled off before it
 * is enabled.
 */
package com.landicorp.android.finance.transaction.communicate;

class EthernetInfo {
    /**
     * Not part of equals, so applyChange compares it separately.
     */
    private boolean useStaticIp;
    private String staticIp;
    private String staticMask;
    private String staticGateway;
    private String staticDNS1;
    private String staticDNS2;

    public EthernetInfo() {
    }

    public boolean isUseStaticIp() {
        return useStaticIp;
    }

    public void setUseStaticIp(boolean useStaticIp) {
        this.useStaticIp = useStaticIp;
    }

    public String getStaticIp() {
        return staticIp;
    }

    public void setStaticIp(String staticIp) {
        this.staticIp = staticIp;
    }

    public String getStaticMask() {
        return staticMask;
    }

    public void setStaticMask(String mask) {
        this.staticMask = mask;
    }

    public String getStaticGateway() {
        return staticGateway;
    }

    public void setStaticGateway(String staticGateway) {
        this.staticGateway = staticGateway;
    }

    public String getStaticDNS1() {
        return staticDNS1;
    }

    public void setStaticDNS1(String staticDNS1) {
        this.staticDNS1 = staticDNS1;
    }

    public String getStaticDNS2() {
        return staticDNS2;
    }

    public void setStaticDNS2(String staticDNS2) {
        this.staticDNS2 = staticDNS2;
    }

    @Override
    public boolean equals(Object other) {
        if (other == this)
            return true;

        // A null argument also returns false here, because instanceof is false for null.
        if (!(other instanceof EthernetInfo)) {
            return false;
        }

        EthernetInfo ethernet = (EthernetInfo) other;

        return !(staticIp != ethernet.staticIp && (staticIp == null || ethernet.staticIp == null || !ethernet.staticIp
                .equals(staticIp)))
                && !(staticMask != ethernet.staticMask && (staticMask == null || ethernet.staticMask == null || !ethernet.staticMask
                .equals(staticMask)))
                && !(staticGateway != ethernet.staticGateway && (staticGateway == null || ethernet.staticGateway == null || !ethernet.staticGateway
                .equals(staticGateway)))
                && !(staticDNS1 != ethernet.staticDNS1 && (staticDNS1 == null || ethernet.staticDNS1 == null || !ethernet.staticDNS1
                .equals(staticDNS1)))
                && !(staticDNS2 != ethernet.staticDNS2 && (staticDNS2 == null || ethernet.staticDNS2 == null || !ethernet.staticDNS2
                .equals(staticDNS2)));
    }
}
