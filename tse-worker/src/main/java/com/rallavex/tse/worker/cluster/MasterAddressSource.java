/*
 * Keeps one master address in a static AtomicReference shared by every instance, so setAddress
 * changes where all MasterClient requests go. getAddress returns null until setAddress has first
 * been called.
 */
package com.rallavex.tse.worker.cluster;

import com.rallavex.tse.core.model.cluster.NodeInfo;
import com.dtflys.forest.callback.AddressSource;
import com.dtflys.forest.http.ForestAddress;
import com.dtflys.forest.http.ForestRequest;

import java.util.concurrent.atomic.AtomicReference;

public class MasterAddressSource implements AddressSource {

    private static AtomicReference<ForestAddress> addressRef = new AtomicReference<>();

    public static void setAddress(NodeInfo nodeInfo) {
        ForestAddress forestAddress = new ForestAddress(nodeInfo.getIp(), nodeInfo.getPort());
        addressRef.set(forestAddress);
    }

    @Override
    public ForestAddress getAddress(ForestRequest req) {
        return addressRef.get();
    }
}
