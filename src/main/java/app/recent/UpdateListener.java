/*
 * Single-method callback that hands an UpdateData object to its implementer.
 */
package app.recent;

import com.meltabex.station01.entity.UpdateData;

/**
 * 版本更新监听
 */
public interface UpdateListener
{
    void onUpdate(UpdateData data);
}
