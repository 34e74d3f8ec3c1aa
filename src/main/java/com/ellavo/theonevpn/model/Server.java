package com.ellavo.theonevpn.model;

/**
 * A VPN server that a connection was made for, with its OpenVPN config as base64.
 */
public class Server {
    private String ip;
    private String hostName;
    private String countryShort;
    private String configData;

    public Server(String ip, String hostName, String countryShort, String configData) {
        this.ip = ip;
        this.hostName = hostName;
        this.countryShort = countryShort;
        this.configData = configData;
    }

    public String getIp() {
        return ip;
    }

    public String getHostName() {
        return hostName;
    }

    public String getCountryShort() {
        return countryShort;
    }

    public String getConfigData() {
        return configData;
    }
}
