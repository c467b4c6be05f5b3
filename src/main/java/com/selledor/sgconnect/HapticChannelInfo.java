/*
 * Describes a device's haptic channels from the text after the first ':' of its haptic response.
 * Each character is one channel, and its char code is the channel's type: "X:FfF" gives three
 * channels of types 'F', 'f', 'F'. It also keeps the last haptic string written to each channel.
 */
package com.selledor.sgconnect;

public class HapticChannelInfo
{
    protected String hapticString;
    protected int[] channelTypes;
    protected String[] lastHaptics;

    public static final int streamingType = 'F';  //0x46
    public static final int fireAndForgetType = 'f'; //0x66
    public static final int unknownType = -1;

    public HapticChannelInfo(String hapticSection)
    {
        // An empty section becomes "F", so there is always at least one channel.
        if(hapticSection.length() == 0)
        {
            // No haptic channels found; assume a single streaming channel.
            hapticSection += 'F';
        }
        hapticString = hapticSection;
        channelTypes = new int[hapticSection.length()];
        lastHaptics = new String[channelTypes.length];

        for(int i=0;i<channelTypes.length; i++)
        {
            channelTypes[i] = hapticSection.charAt(i);
            lastHaptics[i] = "";
        }
    }

    public int ChannelCount()
    {
        return channelTypes.length;
    }

    public String ReportChannels()
    {
        return hapticString;
    }

    /**
     * Channels at or beyond the channel count give unknownType.
     */
    public int GetChannelType(int channel)
    {
        if (channel < channelTypes.length)
        {
            return channelTypes[channel];
        }
        return unknownType;
    }

    /**
     * No bounds check here; the caller must pass a channel from 0 to ChannelCount() - 1.
     */
    public void SetLastHaptics_Unguarded(int channel, String haptics)
    {
        lastHaptics[channel] = haptics;
    }

    public String GetLastHaptics_Unguarded(int channel)
    {
        return lastHaptics[channel];
    }

    public static HapticChannelInfo Parse(String hapticResponse)
    {
        // A response without ':' yields the single default channel; any text after a second ':' is
        // ignored.
        String[] split = hapticResponse.split(":");
        String hapticsSection = split.length > 1 ? split[1] : "";
        return new HapticChannelInfo(hapticsSection);
    }
}
