/*
 * Defines a sort order for signatures by signing time. Each side's date comes from getSigningTime,
 * and any failure makes the pair compare as equal rather than aborting the sort.
 */
package lv.galrolia.edoc;

import java.util.Comparator;
import java.util.Date;
import java.util.List;

import lv.pasts.eme.tsp.TimeStamp;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Orders signatures by the time of their first signature timestamp, falling back to the claimed signing time.
 */
class SigningTimeComparator implements Comparator<EDocSignatureImpl> {

    private static final Logger LOG = LogManager.getLogger(SigningTimeComparator.class);

    @Override
    public int compare(EDocSignatureImpl o1, EDocSignatureImpl o2) {
        int result = 0;

        try
        {
            Date d1 = getSigningTime(o1);
            Date d2 = getSigningTime(o2);
            // A null date on either side throws here and is caught below, so result stays 0 and
            // the two signatures count as equal.
            result = d1.compareTo(d2);
        }
        catch (Exception e)
        {
            LOG.warn(e.getMessage(), e);
        }

        return result;
    }

    private Date getSigningTime(EDocSignatureImpl s) throws Exception {

        try
        {
            List<byte[]> list = s.getSignatureTimestamps();

            // Only the first timestamp is used; if it fails to parse, the exception is logged and
            // the claimed signing time is used instead.
            if (list != null && list.size() != 0)
            {
                return new TimeStamp(list.get(0)).getGenTime();
            }
        }
        catch (Exception exc)
        {
            LOG.warn(exc.getMessage(), exc);
        }

        return s.getClaimedSigningTime();
    }
}
