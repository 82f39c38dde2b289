// Stand-in for the GSY video player: its kernel over the system MediaPlayer.
package com.shuyu.gsyvideoplayer.player;

public class SystemPlayerManager implements IPlayerManager {
}
