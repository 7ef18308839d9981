package com.calralia.obs.api;

import com.calralia.obs.BuildFailureException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

public final class Tools {
    
    private Tools() {}
    
    private static final TransformerFactory tf = TransformerFactory.newInstance();

    /**
     * True as soon as any result is dirty. An empty array gives false.
     */
    public static boolean isDirty(Result[] results) {
        for (Result result : results) {
            if (result.isDirty()) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * A project counts as building unless every result is PUBLISHED. An empty array counts as not
     * building.
     */
    public static boolean isProjectBuilding(Result[] results) {
        boolean finished = true;
        for(Result result: results) {
            finished = finished && State.PUBLISHED == result.getState();
        }
        return !finished;
    }
    
    /**
     * Returns on the first match. With no codes given it always returns false.
     */
    public static boolean hasSomePackageInState(PackageStatus[] statuses, Code ... codes) {
        for (PackageStatus status : statuses) {
            for (Code code : codes) {
                if (code == status.getCode()) {
                    return true;
                }
            }
        }
        return false;
    }
    
    public static boolean somePackageUnresolved(PackageStatus[] statuses) {
        for (PackageStatus status : statuses) {
            if (Code.UNRESOLVABLE == status.getCode()) {
                return true;
            }
        }
        return false;
    }
    
    public static boolean somePackageUnresolved(Result[] results) {
        for (Result result : results) {
            if (somePackageUnresolved(result.getStatuses())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Will return <code>true</code> only if all {@link Result}s report {@link State#PUBLISHED} and 
     * at least one {@link PackageStatus} reports to be {@link Code#UNRESOLVABLE}.
     * @param results
     */
    public static boolean allPublishedAndSomePackageUnresolved(Result[] results) {
        return allPublished(results) && somePackageUnresolved(results); 
    }

    /**
     * An empty array counts as all published.
     */
    private static boolean allPublished(Result[] results) {
        for(Result result : results) {
            if (State.PUBLISHED != result.getState()) {
                return false;
            }
        }
        return true;
    }
    
    /**
     * Returns the first status, in array order, whose code matches any of the codes, or null if
     * none does.
     */
    public static PackageStatus getFirstPackageForState(PackageStatus[] statuses, Code ... codes) {
        for (PackageStatus status : statuses) {
            for (Code code : codes) {
                if (code == status.getCode()) {
                    return status;
                }
            }
        }
        return null;
    }
    
    /**
     * Returns the first result holding a package in one of the codes. checkResultsForState
     * searches its statuses again.
     */
    public static Result getFirstResultWithState(Result[] results, Code ... codes) {
        for (Result result : results) {
            if (hasSomePackageInState(result.getStatuses(), codes)) {
                return result;
            }
        }
        return null;
    }

    /**
     * A null document yields an empty string. A new Transformer is made for every call, and its
     * exceptions are rethrown as BuildServiceException.
     */
    public static String transform(Document document) throws BuildServiceException {
        StringWriter sw = new StringWriter();
        if (null == document) {
            return sw.toString();
        }
        try {
            Transformer transformer = tf.newTransformer();
            transformer.transform(new DOMSource(document), new StreamResult(sw));
        } catch (TransformerConfigurationException e) {
            throw new BuildServiceException(e.getMessage(), e);
        } catch (TransformerException e) {
            throw new BuildServiceException(e.getMessage(), e);
        }
        return sw.toString();
    }

    /**
     * Copies through a 512-byte buffer until end of stream, then flushes. Neither stream is closed
     * here.
     */
    public static void transfer(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[512];
        int length = -1;
        while (-1 != (length = in.read(buffer))) {
            out.write(buffer, 0, length);
        }
        out.flush();
    }

    /**
     * Combines all {@link Result} contained in the given map to one single array. 
     * @param results {@link Map} of project names and {@link Result}s.
     * @return Array of all {@link Result}s.
     */
    public static Result[] combine(Map<String, Result[]> results) {
        // The array order follows the map's iteration order.
        List<Result> retval = new ArrayList<Result>();
        for (Result[] result : results.values()) {
            retval.addAll(Arrays.asList(result));
        }
        return retval.toArray(new Result[retval.size()]);
    }

    /**
     * Counts how many packages are not in a final state across all results.
     * @param results Map of project names with their results to count.
     */
    public static int packagesToBuild(Map<String, Result[]> results) {
        // SUCCEEDED, DISABLED and EXCLUDED count as final, and every other code, FAILED and
        // UNRESOLVABLE included, counts as left. For example, 3 succeeded and 2 scheduled packages
        // give 2.
        int packagesLeft = 0;
        for (Map.Entry<String, Result[]> entry : results.entrySet()) {
            for (Result result : entry.getValue()) {
                for (PackageStatus status : result.getStatuses()) {
                    switch (status.getCode()) {
                    case SUCCEEDED:
                    case DISABLED:
                    case EXCLUDED:
                        break;
                    default:
                        packagesLeft++;
                        break;
                    }
                }
            }
        }
        return packagesLeft;
    }
    
    /**
     * Checks given results for the first occurrence of a package with one of the given states and throws a {@link BuildFailureException}
     * if one of those was found and none of the results is dirty.
     * @param results
     * @param projectName
     * @param codes
     * @throws BuildFailureException if a package is in one of the states given in the <code>codes</code>.
     * @throws BuildServiceException if any other error occurs.
     */
    public static void checkResultsForState(Result[] results, String projectName, Code ... codes) throws BuildFailureException, BuildServiceException {
        Result result = getFirstResultWithState(results, codes);
        if (null == result) {
            return;
        }
        PackageStatus pack = getFirstPackageForState(result.getStatuses(), codes);
        // Only reachable if getStatuses returns different content between the two lookups.
        if (null == pack) {
            throw new BuildServiceException("One or more packages has " + com.calralia.build.utils.Tools.join(",", (Object[])codes) + " inside result for repository "+result.getRepository().toString()+", but could not determine which one.");
        }
        // While any result is dirty its states may be stale, so no failure is raised and the
        // caller polls again.
        if (!isDirty(results)) {
            throw new BuildFailureException("Build on build service failed.", projectName, result, pack);
        }
    }
}
