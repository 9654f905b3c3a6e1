package com.rallavex.tse.common.util.executor;

import com.rallavex.starmap.common.concurrent.DefaultThreadFactory;

/**
 * Names threads "<name>-<n>". They are daemon threads, so an idle pool never keeps the JVM alive.
 */
public class TseDefaultThreadFactory extends DefaultThreadFactory {

    public TseDefaultThreadFactory(String name) {
        super(name);
    }
}
