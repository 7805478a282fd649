package com.velvatra.esfile.fileexplorer.service;

import android.content.Context;
import android.content.res.Configuration;

import java.util.UUID;

/**
 * Another device's FTP server found on the local network (ServerManager): id, name, device type
 * (1 phone, 2 tablet, 3 computer, 4 tv), address and port. Devices are equal by id.
 */
public class RemoteDevice {
    public static final int TYPE_PHONE = 1;
    public static final int TYPE_TABLET = 2;
    public static final int TYPE_COMPUTER = 3;
    public static final int TYPE_TV = 4;

    private final String id;
    private final String name;
    private final int type;
    private final String address;
    private final int port;

    public RemoteDevice(String id, String name, int type, String address, int port) {
        this.id = id;
        this.name = name;
        this.type = type;
        this.address = address;
        this.port = port;
    }

    /** This device's own id, made once and kept. */
    public static synchronized String getLocalDeviceId(Context context) {
        String id = ServerPrefs.getDeviceId(context);
        if (id == null) {
            id = UUID.randomUUID().toString();
            ServerPrefs.setDeviceId(context, id);
        }
        return id;
    }

    /** This device's type as another device shows it. */
    public static int getLocalDeviceType(Context context) {
        Configuration c = context.getResources().getConfiguration();
        if ((c.uiMode & Configuration.UI_MODE_TYPE_MASK) == Configuration.UI_MODE_TYPE_TELEVISION) {
            return TYPE_TV;
        }
        if ((c.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE) {
            return TYPE_TABLET;
        }
        return TYPE_PHONE;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getType() {
        return type;
    }

    public String getAddress() {
        return address;
    }

    public int getPort() {
        return port;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof RemoteDevice && id != null && id.equals(((RemoteDevice) o).id);
    }

    @Override
    public int hashCode() {
        return id != null ? id.hashCode() : 0;
    }
}
