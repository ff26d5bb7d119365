package com.epson.open_platform_solution_for_papercut;

import java.io.IOException;

import org.snmp4j.CommunityTarget;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.event.ResponseEvent;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;

/**
 * @file UtilSnmp.java
 * The utility of SNMP.
 */
public class UtilSnmp {
	/**
	 * 2000 ms timeout with 2 retries means up to three tries, about 6 seconds, before the response
	 * comes back null.
	 */
	int port = 161; //The default port is 161.
	String community = "public"; //The default community is public.
	String targetIP = "localhost"; //The default targetIP is localhost.
	
	String baseOID = ".1.3.6.1.4.1.1248.1.1.3.1.25.1.1.6.0"; //Oid in Printer Description Table.
	String targetOID = ".1.3.6.1.4.1.1248.1.1.3.1.25.1.1.6.1"; //Oid in Printer Name.
	
	/**
	 * Create Instance with the Default Parameter.
	 */
	public UtilSnmp() {}
	/**
	 * Create Instance.
	 * @param targetIP IP Address.
	 */
	public UtilSnmp(String targetIP) {
		this.targetIP = targetIP;
	}
	
	/**
	 * To Get Printer Name From Snmp Get Request.
	 * @return Printer Name.
	 */
	public String getPrinterNameFromOid() {
		return getPrinterNameFromOid(targetIP);
	}
	
	/**
	 * To Get Printer Name From Snmp Get Request.
	 * @param targetIP IP Address.
	 * @return Printer Name.
	 */
	public String getPrinterNameFromOid(String targetIP) {
		String printerNmae = null;
        // Create Target Object
        CommunityTarget comTgt = new CommunityTarget();
        // Address form is host/port, e.g. "localhost/161".
        comTgt.setAddress(new UdpAddress( targetIP + "/" + port));
        comTgt.setCommunity(new OctetString(community));
        comTgt.setTimeout(2000);
        comTgt.setRetries(2);
        comTgt.setVersion(SnmpConstants.version1);
        // Create Variable to store a PDU.
        PDU pdu =new PDU();
        pdu.setType(PDU.GETNEXT);
        OID OIDtarget = new OID(baseOID);
        pdu.add(new VariableBinding(OIDtarget));
        // Send Request.
		DefaultUdpTransportMapping utm = null;
		Snmp snmp = null;
		try {
			utm = new DefaultUdpTransportMapping();
			snmp = new Snmp(utm);
			// Must listen before sending, or the reply is never read from the transport mapping.
			snmp.listen();
			ResponseEvent response = snmp.getNext(pdu, comTgt);
			PDU resPdu = response.getResponse();
			// A null response means no reply arrived in time; that and any error status return
			// null without logging.
			if(resPdu != null && resPdu.getErrorStatus() == PDU.noError ) {
				VariableBinding var = resPdu.get(0);
				// GETNEXT returns the object after baseOID, so the answer counts only if its OID
				// is exactly targetOID; any other OID leaves the name null.
				if(var.isException() == false
						&& var.getOid().equals(new OID(targetOID))) {
					printerNmae = var.getVariable().toString();
				}
			}
		} catch (IOException e) {
			Util.loggerRemarkError(Util.getLogger(this),targetIP,e.toString());
		} finally {
			try {
				if (snmp != null) {
					snmp.close();
				} else if (utm != null) {
					utm.close();
				}
			} catch (IOException e) {
				Util.loggerRemarkError(Util.getLogger(this),targetIP,e.toString());
			}
		}
		return printerNmae;
	}
}
