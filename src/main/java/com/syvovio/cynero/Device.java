/*
 * Holds one device's serial number, type, name and protocol. Equality and hashing use only name
 * and sn, so two Devices that differ only in type, protocol or handle are equal and hash alike. A
 * null name or sn matches only another null in the same field.
 */
package com.syvovio.cynero;

import java.io.Serializable;

/**
 * 设备信息
 */
public class Device implements Serializable {

    private static final long serialVersionUID = 2867896281393908217L;

    // 设备序列号
    public String sn;

    // 设备类型
    public String type;

    // 设备名字
    public String name;

    // 设备协议类型
    public Protocol protocol;

    /**
     * Not part of equals or hashCode, like type and protocol.
     */
    private long handle = 0;

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (o == null) {
            return false;
        }

        // Comparing getClass rather than using instanceof means a subclass instance is never equal
        // to a plain Device.
        if (getClass() != o.getClass()) {
            return false;
        }

        Device rhs = (Device) o;

        if (name == null) {
            if (rhs.name != null) {
                return false;
            }
        } else if (!name.equals(rhs.name)) {
            return false;
        }

        if (sn == null) {
            if (rhs.sn != null) {
                return false;
            }
        } else if (!sn.equals(rhs.sn)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // With both fields null the hash is 31 * (31 * 1 + 0) + 0 = 961, the same for every such
        // Device.
        result = prime * result + ((name == null) ? 0 : name.hashCode());
        result = prime * result + ((sn == null) ? 0 : sn.hashCode());
        return result;
    }

}
