// Run by Maven in generate-sources (java source-file mode, greendao-generator on the class path):
//   java -cp 'target/greendao-generator/*' build/GreenDaoSchema.java <output dir>
// The entity classes are hand-written in src/main/java; from this schema the greenDAO generator
// writes their DAOs, DaoMaster and DaoSession into package com.greendao.gen. A column is
// "Type name" (Type: Long, String, int, long, boolean, or a class stored as a string through the
// entity's nested BeanConverter); a first column "Long id" is the autoincrement key, any other
// first column is the primary key. Fields of an entity that are not listed here are not stored.
import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Comparator;

import org.greenrobot.greendao.generator.DaoGenerator;
import org.greenrobot.greendao.generator.Entity;
import org.greenrobot.greendao.generator.Property.PropertyBuilder;
import org.greenrobot.greendao.generator.Schema;

public class GreenDaoSchema {
    static final String DB = "com.meltabex.station01.db";

    public static void main(String[] args) throws Exception {
        Schema schema = new Schema(1, "com.greendao.gen");
        entity(schema, "com.meltabex.station01.entity.msg", "MsgBean", "Long id", "String mid", "String sendId",
                "String key", "String type", "String from", "String from_name", "String from_avatar",
                "String from_name_remark", "String to", "String to_name", "String to_avatar", "String avatar",
                "String nickname", "String content", "String content_type", "String sub_type", "String remark",
                "String localAudioPath", "int timestamp", "int msgStatus", "int orientation", "int verifyStatus",
                "boolean isRead", "boolean isVoicePlay");
        entity(schema, DB, "RecentChatListTable", "String listId", "com.meltabex.station01.entity.msg.RecentChatBean bean");
        entity(schema, DB, "UserTable", "String uid", "String name", "String remark", "String avatar");
        entity(schema, DB, "GroupDetailsBean", "String gid", "String groupname", "String avatar", "String user_remark",
                "String nearbyNoticeMid");
        entity(schema, DB, "GroupUserTable", "Long id", "String gid", "String uid", "String remark");
        entity(schema, DB, "ChatRelationTable", "String key", "int isDisturb", "int isTop");
        entity(schema, DB, "CollectionMsgBean", "Long id", "String mid", "String content_type", "String content",
                "int timestamp", "com.meltabex.station01.entity.msg.MsgBean bean");
        entity(schema, DB, "EmojiCachedBean", "String id", "String name", "String image_url", "int width", "int height",
                "String device_id");
        entity(schema, "com.meltabex.station01.entity.user", "BaseUserBean", "String uid", "String nickname",
                "String avatar", "String remark", "String state", "long logout_timestamp");
        File out = new File(args[0]);
        if (out.exists()) {  // no DAO of an entity left out of the schema stays behind
            Files.walk(out.toPath()).sorted(Comparator.reverseOrder()).map(java.nio.file.Path::toFile).forEach(File::delete);
        }
        out.mkdirs();
        System.setOut(new PrintStream(OutputStream.nullOutputStream()));
        new DaoGenerator().generateAll(schema, args[0]);
    }

    static void entity(Schema schema, String pkg, String name, String... columns) {
        Entity e = schema.addEntity(name);
        e.setJavaPackage(pkg);
        e.setSkipGeneration(true);
        e.setConstructors(false);
        for (int i = 0; i < columns.length; i++) {
            String[] c = columns[i].split(" ");
            PropertyBuilder p;
            switch (c[0]) {
                case "Long": p = e.addLongProperty(c[1]); break;
                case "String": p = e.addStringProperty(c[1]); break;
                case "int": p = e.addIntProperty(c[1]).notNull(); break;
                case "long": p = e.addLongProperty(c[1]).notNull(); break;
                case "boolean": p = e.addBooleanProperty(c[1]).notNull(); break;
                default: p = e.addStringProperty(c[1]).customType(c[0], pkg + "." + name + ".BeanConverter");
            }
            if (i == 0) {
                p.primaryKey();
                if (c[0].equals("Long")) p.autoincrement();
            }
        }
    }
}
