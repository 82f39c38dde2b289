// Stand-in for the GSY video player's ExoPlayer kernel (gsyvideoplayer-exo2), the default kernel here.
package tv.danmaku.ijk.media.exo2;

import com.shuyu.gsyvideoplayer.player.IPlayerManager;

public class Exo2PlayerManager implements IPlayerManager {
}
