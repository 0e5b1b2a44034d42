/*
 * Runs a BINEX TCP client as a critical service, configured from a raw TCP receiver resource
 * helper. init registers for configuration changes and starts the service if it is enabled. Each
 * start tears down any previous client, then builds a new BinexTcpClientService from the helper's
 * address, port and timeout, attaches a BinexToNpPacketProducer for the helper's channel index,
 * and starts it. A configuration change stops the service and restarts it only if it is still
 * enabled. Status, liveness and packet and byte counts are read from the current client, with
 * defaults when there is none.
 */
package ca.syberia.apollo.core.acq.tcp.binex;

import ca.syberia.apollo.core.acq.receiver.tcp.RawTcpReceiverResourceHelper;
import ca.syberia.apollo.core.acq.receiver.tcp.TcpReceiverService;
import ca.syberia.apollo.core.binex.BinexTcpClientService;
import ca.syberia.apollo.core.binex.BinexToNpPacketProducer;
import ca.syberia.apollo.core.util.templatedservices.TemplatedServiceResourceHelper;
import ca.syberia.cfg.notification.ResourceValueObserver;
import ca.syberia.field.NmxField;
import ca.syberia.rdf.RdfModelReadOnly;
import ca.syberia.util.criticalservice.AbstractCriticalService;

/**
 * A TCP receiver service for BINEX data.
 */
public class BinexTcpDataReceiverService extends AbstractCriticalService
implements TcpReceiverService, ResourceValueObserver {

    /**
     * The helper supplies the address, port, timeout, channel index, name and enabled flag;
     * setEntryRdf updates it, so the next doStart reads the new values.
     */
    private final RawTcpReceiverResourceHelper m_resourceHelper;
    /**
     * Null before the first start and after each stop; the null-guarded accessors below treat null
     * as not alive, not connected and zero counts.
     */
    private BinexTcpClientService m_service;
    private static final String IS_NOT_CONNECTED = "is not connected";
    private static final String IS_NOT_ALIVE = "is not alive";
    private static final String OK = "ok";

    public BinexTcpDataReceiverService(RawTcpReceiverResourceHelper helper) {
        m_resourceHelper = helper;
    }

    public String getServiceName() {
        return "BINEX: " + getConfigName();
    }

    /**
     * Registering first means later configuration changes reach resourceValueChanged even when the
     * service starts out disabled.
     */
    public void init() {
        getResourceHelper().registerObserver(this);
        if (getResourceHelper().isEnabled()) start();
    }

    protected boolean isRunningOk() {
        return isAlive();
    }

    protected void doStart() {
        // Stopping first keeps at most one client per service; a repeated start would otherwise
        // leave the old client running with no reference to it.
        doStop();
        // The helper gives seconds while the client takes milliseconds; for example, 30 seconds
        // becomes 30000.
        int timeoutInMillis = 1000 * m_resourceHelper.getSocketTimeoutSeconds();
        m_service = new BinexTcpClientService(m_resourceHelper.getTheIpAddress(), m_resourceHelper.getPort(), timeoutInMillis);
        m_service.addObserver(new BinexToNpPacketProducer(m_resourceHelper.getChannelIndex()));
        m_service.start();
    }

    protected void doStop() {
        if (m_service != null) {
            m_service.stop();
            m_service = null;
        }
    }

    public void removed() {
        getResourceHelper().unregisterObserver(this);
        stop();
    }

    public String getConfigName() {
        return m_resourceHelper.getName().toString();
    }

    public void setEntryRdf(RdfModelReadOnly rdf) {
        m_resourceHelper.setEntryRdf(rdf);
    }

    public TemplatedServiceResourceHelper getResourceHelper() {
        return m_resourceHelper;
    }

    public boolean isAlive() {
        return (m_service == null) ? false : m_service.isAlive();
    }

    /**
     * Any relevant change stops the service and then re-reads the enabled flag, so a disabled
     * receiver stays stopped until a later change enables it.
     */
    public void resourceValueChanged(NmxField resource, NmxField oldValue, NmxField newValue) {
        stop();
        if (m_resourceHelper.isEnabled()) {
            start();
        }
    }

    public boolean canCountRawPackets() {
    	return true;
    }

    public int getNumberOfRawPacketsReceived() {
    	return (m_service == null) ? 0 : m_service.getNumberOfPacketsReceived();
    }

    public int getNumberOfBytesReceived() {
    	return (m_service == null) ? 0 : m_service.getNumberOfBytesReceived();
    }

    @Override
    protected String whyNotRunningOk() {
        return m_service.whyNotIsRunningOk();
    }

    public boolean isConnected() {
        return m_service != null && m_service.isConnected();
    }

    @Override
    public boolean isStatusGood() {
        return isAlive() && isConnected();
    }

    @Override
    public String getUserStatusMessage() {
        // The message joins the failed checks: a dead, disconnected client gives "is not alive and
        // is not connected", while one that is alive but disconnected gives "is not connected".
        if (isStatusGood()) return OK;

        StringBuilder message = new StringBuilder();
        if (!isAlive()) {
            message.append(IS_NOT_ALIVE);
        }
        if (!isConnected()) {
            if (message.length() > 0) {
                message.append(" and ");
            }
            message.append(IS_NOT_CONNECTED);
        }
        return message.toString();
    }

}
