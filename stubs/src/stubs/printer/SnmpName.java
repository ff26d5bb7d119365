/*
 * Stand-in for a printer (a device this machine lacks), used to run and test this app on one
 * machine. This answers the one SNMP query the app makes: the printer name, a GETNEXT after the
 * printer description table entry, on UDP <address>:161.
 */
package stubs.printer;

import org.snmp4j.CommandResponder;
import org.snmp4j.CommandResponderEvent;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.mp.StatusInformation;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;

class SnmpName {
    static final OID NAME = new OID(".1.3.6.1.4.1.1248.1.1.3.1.25.1.1.6.1");

    static Snmp start(String address, final String name) throws Exception {
        Snmp snmp = new Snmp(new DefaultUdpTransportMapping(new UdpAddress(address + "/161")));
        snmp.addCommandResponder(new CommandResponder() {
            public void processPdu(CommandResponderEvent e) {
                PDU pdu = e.getPDU();
                if (pdu == null || pdu.getType() != PDU.GETNEXT) return;
                pdu.set(0, new VariableBinding(NAME, new OctetString(name)));
                pdu.setType(PDU.RESPONSE);
                pdu.setErrorStatus(PDU.noError);
                pdu.setErrorIndex(0);
                try {
                    e.getMessageDispatcher().returnResponsePdu(e.getMessageProcessingModel(), e.getSecurityModel(), e.getSecurityName(),
                            e.getSecurityLevel(), pdu, e.getMaxSizeResponsePDU(), e.getStateReference(), new StatusInformation());
                } catch (Exception x) {
                    System.out.println("[printer " + address + "] SNMP reply failed: " + x);
                }
                e.setProcessed(true);
            }
        });
        snmp.listen();
        return snmp;
    }
}
