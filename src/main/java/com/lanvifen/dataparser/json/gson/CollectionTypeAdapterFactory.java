/*
 * Gson TypeAdapterFactory that builds tolerant adapters for Collection types. create returns null,
 * letting Gson try other factories, for a fixed list of value classes, for arrays and for any
 * non-Collection type. Otherwise it pairs an element adapter with a constructor from the shared
 * ConstructorConstructor. The resulting CollectionAdapter reads JSON arrays normally, while any
 * other token is consumed, logged through TypeMismatchLogger and read as null. The one exception
 * is a string shaped like an array, which is parsed as one. Writing emits a plain array or null.
 */
package com.lanvifen.dataparser.json.gson;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.internal.$Gson$Types;
import com.google.gson.internal.ConstructorConstructor;
import com.google.gson.internal.ObjectConstructor;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.io.StringReader;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.URI;
import java.net.URL;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Calendar;
import java.util.Collection;
import java.util.Currency;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicIntegerArray;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicLongArray;

import parselog.TypeMismatchLogger;

/**
 * Creates adapters for Collection types, skipping plain value types and arrays.
 */
public class CollectionTypeAdapterFactory implements TypeAdapterFactory {
    /**
     * Supplies the ObjectConstructor that instantiates the concrete collection, for example an
     * ArrayList for a field declared as List.
     */
    public final ConstructorConstructor constructorConstructor;

    public CollectionTypeAdapterFactory(ConstructorConstructor constructorConstructor) {
        this.constructorConstructor = constructorConstructor;
    }

    @Override
    public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> typeToken) {
        final Type type = typeToken.getType();
        final Class<? super T> rawType = typeToken.getRawType();

        // The list is rebuilt on every create call, and contains compares Class objects, so only
        // these exact classes are excluded, not their subclasses.
        List<Class> white = new ArrayList<>();
        white.add(String.class);
        white.add(Integer.class);
        white.add(Boolean.class);
        white.add(Byte.class);
        white.add(Short.class);
        white.add(Long.class);
        white.add(Double.class);
        white.add(Float.class);
        white.add(Number.class);
        white.add(AtomicInteger.class);
        white.add(AtomicBoolean.class);
        white.add(AtomicLong.class);
        white.add(AtomicLongArray.class);
        white.add(AtomicIntegerArray.class);
        white.add(Character.class);
        white.add(StringBuilder.class);
        white.add(StringBuffer.class);
        white.add(BigDecimal.class);
        white.add(BigInteger.class);
        white.add(URL.class);
        white.add(URI.class);
        white.add(UUID.class);
        white.add(Currency.class);
        white.add(Locale.class);
        white.add(InetAddress.class);
        white.add(BitSet.class);
        white.add(Date.class);
        white.add(GregorianCalendar.class);
        white.add(Calendar.class);
        white.add(Time.class);
        white.add(java.sql.Date.class);
        white.add(Timestamp.class);
        white.add(Class.class);
        // A null result tells Gson this factory does not handle the type, so Gson moves on to the
        // next registered factory.
        if(white.contains(rawType))return null;

        // Both array forms are declined: generic ones such as List<String>[] and plain ones such
        // as int[].
        if (type instanceof GenericArrayType || (type instanceof Class<?> && ((Class<?>) type).isArray())) {
            return null;
        }

        // Only Collection subtypes get past this check, for example List<User> or Set<String>; a
        // Map is declined here.
        if (!Collection.class.isAssignableFrom(rawType)) {
            return null;
        }

        // Resolved from the type arguments, so List<User> gives User, while a raw List gives
        // Object.
        Type elementType = $Gson$Types.getCollectionElementType(type, rawType);
        // Fetched from gson, so for List<List<String>> the inner list adapter comes from this same
        // factory.
        TypeAdapter<?> elementTypeAdapter = gson.getAdapter(TypeToken.get(elementType));
        ObjectConstructor<T> constructor = constructorConstructor.get(typeToken);

        @SuppressWarnings({"unchecked", "rawtypes"})
        // create() doesn't define a type parameter
                TypeAdapter<T> result = new CollectionTypeAdapterFactory.CollectionAdapter(gson, elementType, elementTypeAdapter, constructor);

        return result;
    }

    /**
     * Adapter for Collection types. Values that are not arrays are reported and read as null,
     * except strings holding a JSON array, which are converted.
     */
    public static final class CollectionAdapter<E> extends TypeAdapter<Collection<E>> {
        public final TypeAdapter<E> elementAdapter;
        public final ObjectConstructor <? extends Collection <E>> collectionConstructor;

        public CollectionAdapter(Gson gson, Type elementType, TypeAdapter<E> elementAdapter, ObjectConstructor<? extends Collection<E>> collectionConstructor) {
            // Every element read and write goes through ElementAdapterWrapper, which is also given
            // the declared element type.
            this.elementAdapter = new ElementAdapterWrapper<>(gson, elementAdapter, elementType);
            this.collectionConstructor = collectionConstructor;
        }

        /**
         * Each non-array branch below consumes exactly one token or value before returning null,
         * so the reader stays positioned for the next field and the enclosing parse continues.
         */
        @Override
        public Collection<E> read(JsonReader reader) throws IOException {

            //判断后台数据类型(后台返回了不认识的数据[例如后台返回了字符串而这个位置却是列表])
            if (reader.peek() == JsonToken.NULL) {
                // A JSON null is still logged as a mismatch, then read as a null collection.
                TypeMismatchLogger.logMismatch(String.format("client要的是%1$s类型,server给的是%2$s类型，请检查",JsonToken.BEGIN_ARRAY, JsonToken.NULL));
                reader.nextNull();
                return null;
            }

            if (reader.peek() == JsonToken.BEGIN_OBJECT) {

                TypeMismatchLogger.logMismatch(String.format("client要的是%1$s类型,server给的是%2$s类型，请检查",JsonToken.BEGIN_ARRAY, JsonToken.BEGIN_OBJECT));
                // skipValue consumes the whole object, including any nested members.
                reader.skipValue();
                return null;
            }

            if (reader.peek() == JsonToken.NUMBER) {

                TypeMismatchLogger.logMismatch(String.format("client要的是%1$s类型,server给的是%2$s类型，请检查",JsonToken.BEGIN_ARRAY, JsonToken.NUMBER));
                reader.nextDouble();
                return null;
            }

            if (reader.peek() == JsonToken.STRING) {
                // The string is consumed before its shape is checked, so both outcomes leave the
                // reader past it.
                String value = reader.nextString();
                // Only the first and last characters are checked, so "[1,2]" qualifies but "
                // [1,2]" with a leading space does not.
                if (value.startsWith("[") && value.endsWith("]")) {
                    //字符串形式的数组，client手动做转换
                    TypeMismatchLogger.logConverted(String.format("client要的是%1$s类型,server给的是%2$s类型，请检查",JsonToken.BEGIN_ARRAY, JsonToken.STRING) + "\n" + "value:" + value);
                    // The string is read again by this adapter, so elements keep their declared
                    // type; it is lenient like the reader Gson hands over.
                    JsonReader arrayReader = new JsonReader(new StringReader(value));
                    arrayReader.setLenient(true);
                    // The nested read applies the same rules, so a string holding another quoted
                    // array string is unwrapped again; errors from the inner reader propagate to
                    // the caller.
                    return read(arrayReader);
                } else {
                    // The label becomes STRING_BOOLEAN when Boolean.valueOf parses the text as
                    // true, which it does case-insensitively, so "TRUE" qualifies; "false" is
                    // labelled plain STRING.
                    TypeMismatchLogger.logMismatch(String.format("client要的是%1$s类型,server给的是%2$s类型，请检查",JsonToken.BEGIN_ARRAY, Boolean.valueOf(value) ? JsonToken.STRING + "_" + JsonToken.BOOLEAN : JsonToken.STRING) + "\n" + "value:" + value);
                    return null;
                }
            }
            if (reader.peek() == JsonToken.NAME) {

                TypeMismatchLogger.logMismatch(String.format("client要的是%1$s类型,server给的是%2$s类型，请检查",JsonToken.BEGIN_ARRAY, JsonToken.NAME));
                // nextName consumes only the property name, leaving its value for the next read.
                reader.nextName();
                return null;
            }

            if (reader.peek() == JsonToken.BOOLEAN) {

                TypeMismatchLogger.logMismatch(String.format("client要的是%1$s类型,server给的是%2$s类型，请检查",JsonToken.BEGIN_ARRAY, JsonToken.BOOLEAN));
                reader.nextBoolean();
                return null;
            }

            // Any token still unhandled other than BEGIN_ARRAY, such as END_OBJECT, makes
            // beginArray throw IllegalStateException.
            Collection<E> collection = collectionConstructor.construct();
            reader.beginArray();
            while (reader.hasNext()) {
                E instance = elementAdapter.read(reader);
                // Elements are added in array order, including any nulls the element adapter
                // returns.
                collection.add(instance);
            }
            reader.endArray();

            return collection;
        }

        @Override
        public void write(JsonWriter writer, Collection<E> collection) throws IOException {
            // A null collection is written as JSON null, while an empty one is written as [].
            if (collection == null) {
                writer.nullValue();
                return;
            }

            writer.beginArray();
            for (E element : collection) {
                // Elements are written in the collection's iteration order through the same
                // wrapped adapter used for reading.
                elementAdapter.write(writer, element);
            }
            writer.endArray();
        }
    }
}
