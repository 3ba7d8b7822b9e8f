package com.velnorel.rxtxprotocol;

import com.velnorel.deviceshub.base.RxTxCommunicator;
import com.velnorel.rxtxprotocol.base.RxTxProtocol;
import com.velnorel.rxtxprotocol.lw_gps_protocol.LWGPSProtocol;
import com.velnorel.rxtxprotocol.optical_flow_protocol.OpticalFlowDroneProtocol;

/**
 * Creates a drone protocol by its class name. The protocol registers itself as the receiver of
 * the communicator.
 */
public class RxTxProtocolFactory {

    /**
     * Only static methods; never instantiated.
     */
    private RxTxProtocolFactory() {
    }

    /**
     * @return the protocol, or null for an unknown name
     */
    public static RxTxProtocol createByName(String name, RxTxCommunicator communicator) {
        // Names are matched exactly and case-sensitively. A null name matches nothing and returns
        // null.
        if ("OpticalFlowDroneProtocol".equals(name)) {
            return new OpticalFlowDroneProtocol(communicator);
        }
        if ("LWGPSProtocol".equals(name)) {
            return new LWGPSProtocol(communicator);
        }
        return null;
    }
}
