/*
 * Holds a SIM's MCC and MNC codes; the getters report a missing code as 0 instead of null.
 */
package handshake;

public class SimInfo {

    public Integer mcc;
    public Integer mnc;

    public Integer getMnc()
    {
        if (mnc == null)
        {
            return 0;
        }
        return mnc;

    }

    public Integer getMcc()
    {

        if (mcc == null)
        {
            return 0;
        }
        return mcc;
    }
}
