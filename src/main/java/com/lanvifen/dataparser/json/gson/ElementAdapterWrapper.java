package com.lanvifen.dataparser.json.gson;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;

/**
 * Reads elements with the declared type's adapter; writes each with the adapter of its runtime
 * class when that differs from a declared class or type variable, so subclass fields are kept.
 */
public class ElementAdapterWrapper<E> extends TypeAdapter<E> {
    private final Gson gson;
    private final TypeAdapter<E> delegate;
    private final Type type;

    public ElementAdapterWrapper(Gson gson, TypeAdapter<E> delegate, Type type) {
        this.gson = gson;
        this.delegate = delegate;
        this.type = type;
    }

    @Override
    public E read(JsonReader in) throws IOException {
        return delegate.read(in);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void write(JsonWriter out, E value) throws IOException {
        TypeAdapter<E> adapter = delegate;
        if (value != null && (type instanceof Class || type instanceof TypeVariable) && value.getClass() != type) {
            adapter = (TypeAdapter<E>) gson.getAdapter(value.getClass());
        }
        adapter.write(out, value);
    }
}
