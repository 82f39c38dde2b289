/*
 * Immutable menu entry holding a title, a resource id and a type, with value equality over all
 * three fields. The constructor rejects a null title or type through the Kotlin null checks, so
 * hashCode can call their hashCode directly.
 */
package app.popup.item;

import com.meltabex.station01.widget.chatPop.PopType;

import kotlin.jvm.internal.Intrinsics;

import java.util.Objects;

public final class PopItem {

    public final String title;
    
    public final int resId;

    public final PopType type;

    public PopItem(String title,int resId, PopType type) {
	Intrinsics.checkNotNullParameter(title, "title");
	Intrinsics.checkNotNullParameter(type, "type");
	this.title = title;
    	this.resId = resId;
	this.type = type;
    }

    public final int getResId() {
    	return this.resId;
    }
    
    public final String getTitle() {
        return this.title;
    }

    public final PopType getType() {
        return this.type;
    }

    /**
     * Equal when title (compared null-safely), resId and type all match, which keeps it
     * consistent with hashCode.
     */
    public boolean equals(Object obj) {
        // The same reference is equal at once. Otherwise the other object must be a PopItem
        // matching title, then resId, then type by identity.
        if (this != obj) {
            if (obj instanceof PopItem) {
                PopItem chatListItem = (PopItem) obj;
                if (Objects.equals(this.title, chatListItem.title)) {
                	if(this.resId != chatListItem.resId) {
                		return false;
                	}
                    if (this.type == chatListItem.type) {
                        return true;
                    }
                }
            }
            return false;
        }
        return true;
    }

    public int hashCode() {
        // Combines the fields with the 31 multiplier as ((31 * titleHash) + resId) * 31 +
        // typeHash, over the same fields that equals compares.
        return (((31 * this.title.hashCode()) + this.resId)  * 31) + this.type.hashCode();
    }

    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("PopItem(title=");
        sb.append(this.title);
        sb.append(", resId=");
        sb.append(this.resId);
        sb.append(", type=");
        sb.append(this.type);
        sb.append(")");
        return sb.toString();
    }
}
