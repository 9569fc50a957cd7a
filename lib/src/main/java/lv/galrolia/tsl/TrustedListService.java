package lv.galrolia.tsl;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Set;

/**
 * A trust service (TSPService) of a trusted list: its type and the history of its status, from
 * the current ServiceInformation and the ServiceHistory instances (ETSI TS 119 612).
 */
public class TrustedListService {

    /**
     * Statuses under which a service is trusted: "granted" and, for history before 1 July 2016,
     * the statuses of ETSI TS 119 612 v1 that it replaced.
     */
    private static final Set<String> GRANTED_STATUSES = Set.of(
            "http://uri.etsi.org/TrstSvc/TrustedList/Svcstatus/granted",
            "http://uri.etsi.org/TrstSvc/TrustedList/Svcstatus/undersupervision",
            "http://uri.etsi.org/TrstSvc/TrustedList/Svcstatus/supervisionincessation",
            "http://uri.etsi.org/TrstSvc/TrustedList/Svcstatus/accredited",
            "http://uri.etsi.org/TrstSvc/TrustedList/Svcstatus/setbynationallaw");

    /** One status of the history: in force from its starting time until the next one starts. */
    private static final class Status {
        private final String uri;
        private final Date startingTime;

        Status(String uri, Date startingTime) {
            this.uri = uri;
            this.startingTime = startingTime;
        }
    }

    private final TrustServiceProvider serviceProvider;

    private final String serviceTypeIdentifier;

    /** Ordered by starting time, earliest first. */
    private final List<Status> statusHistory = new ArrayList<>();

    /**
     * @param serviceProvider       the provider of the service
     * @param serviceTypeIdentifier the service type URI of the current ServiceInformation
     */
    TrustedListService(TrustServiceProvider serviceProvider, String serviceTypeIdentifier) {
        this.serviceProvider = serviceProvider;
        this.serviceTypeIdentifier = serviceTypeIdentifier;
    }

    /**
     * Adds one status (ServiceStatus URI and StatusStartingTime) to the history.
     */
    void addStatus(String statusUri, Date startingTime) {
        statusHistory.add(new Status(statusUri, startingTime));
        statusHistory.sort(Comparator.comparing(status -> status.startingTime));
    }

    public TrustServiceProvider getServiceProvider() {
        return serviceProvider;
    }

    /**
     * @return the service type URI, e.g. http://uri.etsi.org/TrstSvc/Svctype/CA/QC
     */
    public String getServiceTypeIdentifier() {
        return serviceTypeIdentifier;
    }

    /**
     * @param date the time to check
     * @return true when the status in force at the date (the latest one that started at or before
     *         it) is a granted status; false before the first status
     */
    public boolean isGrantedAt(Date date) {
        Status inForce = null;
        for (Status status : statusHistory) {
            if (status.startingTime.after(date)) {
                break;
            }
            inForce = status;
        }
        return inForce != null && GRANTED_STATUSES.contains(inForce.uri);
    }
}
