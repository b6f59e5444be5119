/*
 * Names the two kinds of channel: radio channels and favorite channels.
 */
package app.alarm;

public enum ChannelType {
    RadioChannel, FavoriteChannel
}
