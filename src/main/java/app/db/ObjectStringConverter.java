/*
 * Stores a Java-serializable property in a greenDAO text column. convertToDatabaseValue runs Java
 * object serialization and Base64-encodes the bytes, and convertToEntityProperty reverses both
 * steps. Null passes through as null in each direction, and a failure while writing or reading the
 * object stream yields null after the stack trace is printed.
 */
package app.db;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.greenrobot.greendao.converter.PropertyConverter;

/**
 * 数据库数据转换---序列化转String
 */
public class ObjectStringConverter<T> implements PropertyConverter<T, String> {
    /**
     * Returns null after printing the stack trace when writing fails, for example for an object
     * that is not Serializable.
     */
    public static <T> String serialize(T object)
    {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        try {
            ObjectOutputStream oo = new ObjectOutputStream(bo);
            oo.writeObject(object);
            return new String(Base64.encode(bo.toByteArray(), Base64.DEFAULT));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public final T deserialize(String source)
    {
        T t = null;
        if (source == null)
        {
            return null;
        }
        byte[] data = Base64.decode(source.getBytes(), Base64.DEFAULT);
        ByteArrayInputStream bi = new ByteArrayInputStream(data);
        ObjectInputStream oi = null;
        try {
            oi = new ObjectInputStream(bi);
            // The cast is unchecked, so the stored object's real class is only tested where the
            // caller uses the result.
            t = (T) oi.readObject();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return t;
    }

    @Override
    public T convertToEntityProperty(String databaseValue) {
        if(databaseValue == null)
        {
            return null;
        }
        return deserialize(databaseValue);
    }

    @Override
    public String convertToDatabaseValue(T entityProperty) {
        if(entityProperty == null)
        {
            return null;
        }
        return serialize(entityProperty);
    }
}
