package com.selledor.sgconnect;

/**
 * Each constant carries a fixed integer: -1 unknown, 0–3 connection, 4–9 scanner, 10–13 device,
 * 14–15 tester. Reordering the constants does not change these values.
 */
public enum ExitCode
{
    E_UNKNOW(-1),
    //Connection Exit codes
    E_CO_DESTRUCTOR(0),
    E_CO_OPEN_ERROR(1),
    E_CO_SEND_ERROR(2),
    E_CO_THREAD_ENDED(3),

    //Device Scanner Exit codes
    E_DS_NOT_SGDEVICE(4),
    E_DS_NOT_OPENED(5),
    E_DS_PORTGONE(6),
    E_DS_ENDCONNECTS(7),
    E_DS_IDLE_DEVICE(8),
    E_DS_NO_CONST(9),

    //SelleDor Class exit codes
    E_SG_RECONNECT(10),
    E_SG_DESTRUCTOR(11),
    E_SG_RESET_REQUEST(12),
    E_SG_NO_PACKETS(13),

    //Connection Tester Exit codes
    E_CT_DESTRUCTOR(14),
    E_CT_EXITCHECK(15);

    public final int value;
    private ExitCode(int val)
    {
        this.value = val;
    }
}
