// Stand-in for the GSY video player (com.shuyu:gsyvideoplayer, not served by the registry): a
// player kernel. The stand-in's kernels decode nothing; the player itself opens the source.
package com.shuyu.gsyvideoplayer.player;

public interface IPlayerManager {
}
