/*
 * Opens the greenDAO database and, on any schema version change, hands MigrationHelper the nine
 * listed DAO classes together with callbacks that drop and recreate every table DaoMaster defines.
 * The version numbers are never inspected, so each upgrade runs the same full migration.
 */
package app.db;

import android.content.Context;

import com.greendao.gen.BaseUserBeanDao;
import com.greendao.gen.ChatRelationTableDao;
import com.greendao.gen.CollectionMsgBeanDao;
import com.greendao.gen.EmojiCachedBeanDao;
import com.greendao.gen.GroupDetailsBeanDao;
import com.greendao.gen.GroupUserTableDao;
import com.greendao.gen.MsgBeanDao;
import com.greendao.gen.RecentChatListTableDao;
import com.greendao.gen.UserTableDao;

import com.greendao.gen.DaoMaster;

import com.github.yuweiguocn.library.greendao.MigrationHelper;

import org.greenrobot.greendao.database.Database;

/**
 * 表字段更新
 */
public class DatabaseOpenHelper extends DaoMaster.OpenHelper {

    /**
     * The name is passed to DaoMaster.OpenHelper as the database file name.
     */
    public DatabaseOpenHelper(Context context, String name) {
        super(context, name);
    }

    @Override
    public void onUpgrade(Database db, int oldVersion, int newVersion) {
        // MigrationHelper works only on the DAO classes passed here, so a new entity's DAO belongs
        // in this list too.
        MigrationHelper.migrate(db, new MigrationHelper.ReCreateAllTableListener() {
            @Override
            public void onCreateAllTables(Database db, boolean ifNotExists) {
                DaoMaster.createAllTables(db, ifNotExists);
            }

            @Override
            public void onDropAllTables(Database db, boolean ifExists) {
                DaoMaster.dropAllTables(db, ifExists);
            }
        }, MsgBeanDao.class, GroupDetailsBeanDao.class, GroupUserTableDao.class, ChatRelationTableDao.class, CollectionMsgBeanDao.class,
                RecentChatListTableDao.class, UserTableDao.class, EmojiCachedBeanDao.class, BaseUserBeanDao.class);
    }
}
