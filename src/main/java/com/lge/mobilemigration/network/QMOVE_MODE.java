/*
 * Marks whether a device acts as the transfer server or client.
 */
package com.lge.mobilemigration.network;

public enum QMOVE_MODE {

    SERVER,
    CLIENT
}
