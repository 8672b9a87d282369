/*
 * Client-side implementation of the license service that runs each query and change remotely
 * instead of computing it here. Every public method packs its own name, parameter types and
 * arguments into a MethodCall. It sends that call through the AnthillClient singleton and casts
 * the value from replay() to its declared return type. Each call builds a new
 * LicenseServiceTargetObjectSelector, so this class keeps no state between calls and no call order
 * is needed. Failures become AnthillRuntimeException, except that addLicense, removeLicense and
 * markLicenseInactive let IllegalStateException and PersistenceException through unchanged.
 */
package com.torrotix.anthill3.services.license;

import com.torrotix.anthill3.AnthillRuntimeException;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.repositoryusers.RepositoryCommitter;
import com.torrotix.anthill3.main.client.AnthillClient;
import com.torrotix.devilfish.services.method.MethodCall;
import com.torrotix.devilfish.services.method.MethodCallResult;
import com.torrotix.devilfish.services.method.TargetObjectSelector;
import com.torrotix.license.License;
import com.torrotix.license.LicenseValidationException;

import java.io.IOException;
import java.security.GeneralSecurityException;

/**
 * Subclass of LicenseService whose public methods forward remotely, so any code holding a
 * LicenseService reference to an instance of this class gets the remote results for methods with
 * matching signatures.
 */
public class LicenseServiceClient extends LicenseService {

    /**
     * Sets the pattern the other methods repeat: empty types and args arrays describe a call with
     * no parameters, and the reply is cast to Boolean and unboxed.
     */
    public boolean isLicensed() {
        Class<?>[] types = new Class<?>[0];
        Object[] args = new Object[0];

        // A new selector per call; it looks up LicenseService.getInstance() only when
        // getTargetObject is invoked, not when the selector is constructed.
        TargetObjectSelector tos = new LicenseServiceTargetObjectSelector();

        MethodCall methodCall = new MethodCall("isLicensed", types, args, tos);

        MethodCallResult methodCallResult = null;
        try {
            // The cast and the unboxing below sit inside the try, so a null reply
            // (NullPointerException from booleanValue) or a non-Boolean reply (ClassCastException)
            // is caught like a transport failure.
            methodCallResult = AnthillClient.getInstance().executeMethodCall(methodCall);
            Boolean result = (Boolean) methodCallResult.replay();
            return result.booleanValue();
        }
        catch (Throwable e) {
            throw new AnthillRuntimeException(e);
        }
    }

    /**
     * Same no-argument Boolean round trip as isLicensed, with the same wrapping of null or
     * mistyped replies.
     */
    public boolean isOnlySignedPlugins() {
        Class<?>[] types = new Class<?>[0];
        Object[] args = new Object[0];
        TargetObjectSelector tos = new LicenseServiceTargetObjectSelector();
        MethodCall methodCall = new MethodCall("isOnlySignedPlugins", types, args, tos);

        MethodCallResult methodCallResult = null;
        try {
            methodCallResult = AnthillClient.getInstance().executeMethodCall(methodCall);
            Boolean result = (Boolean) methodCallResult.replay();
            return result.booleanValue();
        }
        catch (Throwable e) {
            throw new AnthillRuntimeException(e);
        }
    }

    /**
     * Same Boolean round trip; a missing reply fails rather than reading as false.
     */
    public boolean isWithinGracePeriod() {
        Class<?>[] types = new Class<?>[0];
        Object[] args = new Object[0];
        TargetObjectSelector tos = new LicenseServiceTargetObjectSelector();
        MethodCall methodCall = new MethodCall("isWithinGracePeriod", types, args, tos);

        MethodCallResult methodCallResult = null;
        try {
            methodCallResult = AnthillClient.getInstance().executeMethodCall(methodCall);
            Boolean result = (Boolean) methodCallResult.replay();
            return result.booleanValue();
        }
        catch (Throwable e) {
            throw new AnthillRuntimeException(e);
        }
    }

    /**
     * Same Boolean round trip under its own method name, so the remote side decides what counts as
     * nearing expiry.
     */
    public boolean isNearingExp() {
        Class<?>[] types = new Class<?>[0];
        Object[] args = new Object[0];
        TargetObjectSelector tos = new LicenseServiceTargetObjectSelector();
        MethodCall methodCall = new MethodCall("isNearingExp", types, args, tos);

        MethodCallResult methodCallResult = null;
        try {
            methodCallResult = AnthillClient.getInstance().executeMethodCall(methodCall);
            Boolean result = (Boolean) methodCallResult.replay();
            return result.booleanValue();
        }
        catch (Throwable e) {
            throw new AnthillRuntimeException(e);
        }
    }

    /**
     * A String reply is only cast, never unboxed, so a null reply is returned to the caller as
     * null instead of failing.
     */
    public String getLicenseWarning() {
        Class<?>[] types = new Class<?>[0];
        Object[] args = new Object[0];
        TargetObjectSelector tos = new LicenseServiceTargetObjectSelector();
        MethodCall methodCall = new MethodCall("getLicenseWarning", types, args, tos);

        MethodCallResult methodCallResult = null;
        try {
            methodCallResult = AnthillClient.getInstance().executeMethodCall(methodCall);
            return (String) methodCallResult.replay();
        }
        catch (Throwable e) {
            throw new AnthillRuntimeException(e);
        }
    }

    /**
     * The Integer reply is unboxed to int, so a null reply fails with NullPointerException,
     * wrapped as AnthillRuntimeException, rather than reading as 0 days.
     */
    public int getGracePeriodDaysRemaining() {
        Class<?>[] types = new Class<?>[0];
        Object[] args = new Object[0];
        TargetObjectSelector tos = new LicenseServiceTargetObjectSelector();
        MethodCall methodCall = new MethodCall("getGracePeriodDaysRemaining", types, args, tos);

        MethodCallResult methodCallResult = null;
        try {
            methodCallResult = AnthillClient.getInstance().executeMethodCall(methodCall);
            Integer result = (Integer) methodCallResult.replay();
            return result.intValue();
        }
        catch (Throwable e) {
            throw new AnthillRuntimeException(e);
        }
    }

    /**
     * String reply cast without unboxing; null passes straight back to the caller.
     */
    public String getLicensee() {
        Class<?>[] types = new Class<?>[0];
        Object[] args = new Object[0];
        TargetObjectSelector tos = new LicenseServiceTargetObjectSelector();
        MethodCall methodCall = new MethodCall("getLicensee", types, args, tos);

        MethodCallResult methodCallResult = null;
        try {
            methodCallResult = AnthillClient.getInstance().executeMethodCall(methodCall);
            return (String) methodCallResult.replay();
        }
        catch (Throwable e) {
            throw new AnthillRuntimeException(e);
        }
    }

    /**
     * The boxed Long is returned as received, so a null reply reaches the caller unchanged and any
     * caller that unboxes it must handle that case.
     */
    public Long getCustomerId() {
        Class<?>[] types = new Class<?>[0];
        Object[] args = new Object[0];

        TargetObjectSelector tos = new LicenseServiceTargetObjectSelector();

        MethodCall methodCall = new MethodCall("getCustomerId", types, args, tos);

        MethodCallResult methodCallResult = null;
        try {
            methodCallResult = AnthillClient.getInstance().executeMethodCall(methodCall);
            return (Long) methodCallResult.replay();
        }
        catch (Throwable e) {
            throw new AnthillRuntimeException(e);
        }
    }

    /**
     * Boolean round trip; each license-kind check below is a separate remote call, so checking
     * several kinds costs one round trip apiece.
     */
    public boolean hasBuildServerLicense() {
        Class<?>[] types = new Class<?>[0];
        Object[] args = new Object[0];
        TargetObjectSelector tos = new LicenseServiceTargetObjectSelector();
        MethodCall methodCall = new MethodCall("hasBuildServerLicense", types, args, tos);

        MethodCallResult methodCallResult = null;
        try {
            methodCallResult = AnthillClient.getInstance().executeMethodCall(methodCall);
            Boolean result = (Boolean) methodCallResult.replay();
            return result.booleanValue();
        }
        catch (Throwable e) {
            throw new AnthillRuntimeException(e);
        }
    }

    /**
     * Same Boolean round trip and failure wrapping as hasBuildServerLicense.
     */
    public boolean hasALAServerLicense() {
        Class<?>[] types = new Class<?>[0];
        Object[] args = new Object[0];

        TargetObjectSelector tos = new LicenseServiceTargetObjectSelector();

        MethodCall methodCall = new MethodCall("hasALAServerLicense", types, args, tos);

        MethodCallResult methodCallResult = null;
        try {
            methodCallResult = AnthillClient.getInstance().executeMethodCall(methodCall);
            Boolean result = (Boolean) methodCallResult.replay();
            return result.booleanValue();
        }
        catch (Throwable e) {
            throw new AnthillRuntimeException(e);
        }
    }

    /**
     * Same Boolean round trip, under its own method name.
     */
    public boolean hasDistributedWebServerLicense() {
        Class<?>[] types = new Class<?>[0];
        Object[] args = new Object[0];

        TargetObjectSelector tos = new LicenseServiceTargetObjectSelector();

        MethodCall methodCall = new MethodCall("hasDistributedWebServerLicense", types, args, tos);

        MethodCallResult methodCallResult = null;
        try {
            methodCallResult = AnthillClient.getInstance().executeMethodCall(methodCall);
            Boolean result = (Boolean) methodCallResult.replay();
            return result.booleanValue();
        }
        catch (Throwable e) {
            throw new AnthillRuntimeException(e);
        }
    }

    /**
     * Same Boolean round trip; a failed call never yields false, it throws.
     */
    public boolean hasProductionLicense() {
        Class<?>[] types = new Class<?>[0];
        Object[] args = new Object[0];

        TargetObjectSelector tos = new LicenseServiceTargetObjectSelector();

        MethodCall methodCall = new MethodCall("hasProductionLicense", types, args, tos);

        MethodCallResult methodCallResult = null;
        try {
            methodCallResult = AnthillClient.getInstance().executeMethodCall(methodCall);
            Boolean result = (Boolean) methodCallResult.replay();
            return result.booleanValue();
        }
        catch (Throwable e) {
            throw new AnthillRuntimeException(e);
        }
    }

    /**
     * Same Boolean round trip under its own method name.
     */
    public boolean hasEvaluationLicense() {
        Class<?>[] types = new Class<?>[0];
        Object[] args = new Object[0];

        TargetObjectSelector tos = new LicenseServiceTargetObjectSelector();

        MethodCall methodCall = new MethodCall("hasEvaluationLicense", types, args, tos);

        MethodCallResult methodCallResult = null;
        try {
            methodCallResult = AnthillClient.getInstance().executeMethodCall(methodCall);
            Boolean result = (Boolean) methodCallResult.replay();
            return result.booleanValue();
        }
        catch (Throwable e) {
            throw new AnthillRuntimeException(e);
        }
    }

    /**
     * Same Boolean round trip; null or mistyped replies are wrapped as in isLicensed.
     */
    public boolean hasOpenSourceLicense() {
        Class<?>[] types = new Class<?>[0];
        Object[] args = new Object[0];

        TargetObjectSelector tos = new LicenseServiceTargetObjectSelector();

        MethodCall methodCall = new MethodCall("hasOpenSourceLicense", types, args, tos);

        MethodCallResult methodCallResult = null;
        try {
            methodCallResult = AnthillClient.getInstance().executeMethodCall(methodCall);
            Boolean result = (Boolean) methodCallResult.replay();
            return result.booleanValue();
        }
        catch (Throwable e) {
            throw new AnthillRuntimeException(e);
        }
    }

    /**
     * A separate remote method from hasEvaluationLicense; the two names are sent as different
     * calls, and this code does not relate their results.
     */
    public boolean isUsingEvaluationLicense() {
        Class<?>[] types = new Class<?>[0];
        Object[] args = new Object[0];

        TargetObjectSelector tos = new LicenseServiceTargetObjectSelector();

        MethodCall methodCall = new MethodCall("isUsingEvaluationLicense", types, args, tos);

        MethodCallResult methodCallResult = null;
        try {
            methodCallResult = AnthillClient.getInstance().executeMethodCall(methodCall);
            Boolean result = (Boolean) methodCallResult.replay();
            return result.booleanValue();
        }
        catch (Throwable e) {
            throw new AnthillRuntimeException(e);
        }
    }

    /**
     * Integer reply unboxed to int. This count and getAgentLicensesUsed are two separate round
     * trips, so a caller comparing them reads values that may have been taken at different
     * moments.
     */
    public int getLicensedAgentCount() {
        Class<?>[] types = new Class<?>[0];
        Object[] args = new Object[0];
        TargetObjectSelector tos = new LicenseServiceTargetObjectSelector();

        MethodCall methodCall = new MethodCall("getLicensedAgentCount", types, args, tos);

        MethodCallResult methodCallResult = null;
        try {
            methodCallResult = AnthillClient.getInstance().executeMethodCall(methodCall);
            Integer result = (Integer) methodCallResult.replay();
            return result.intValue();
        }
        catch (Throwable e) {
            throw new AnthillRuntimeException(e);
        }
    }

    /**
     * Integer round trip; a null reply throws instead of reading as a count of 0.
     */
    public int getLicensedRepositoryUserCount() {
        Class<?>[] types = new Class<?>[0];
        Object[] args = new Object[0];
        TargetObjectSelector tos = new LicenseServiceTargetObjectSelector();

        MethodCall methodCall = new MethodCall("getLicensedRepositoryUserCount", types, args, tos);

        MethodCallResult methodCallResult = null;
        try {
            methodCallResult = AnthillClient.getInstance().executeMethodCall(methodCall);
            Integer result = (Integer) methodCallResult.replay();
            return result.intValue();
        }
        catch (Throwable e) {
            throw new AnthillRuntimeException(e);
        }
    }

    /**
     * Integer round trip, paired with getRelayServerLicensesUsed, which is fetched by its own
     * separate call.
     */
    public int getLicensedRelayServerCount() {
        Class<?>[] types = new Class<?>[0];
        Object[] args = new Object[0];
        TargetObjectSelector tos = new LicenseServiceTargetObjectSelector();

        MethodCall methodCall = new MethodCall("getLicensedRelayServerCount", types, args, tos);

        MethodCallResult methodCallResult = null;
        try {
            methodCallResult = AnthillClient.getInstance().executeMethodCall(methodCall);
            Integer result = (Integer) methodCallResult.replay();
            return result.intValue();
        }
        catch (Throwable e) {
            throw new AnthillRuntimeException(e);
        }
    }

    /**
     * Integer round trip, paired with getDistributedWebServerLicensesUsed, which is fetched
     * separately.
     */
    public int getLicensedDistributedWebServerCount() {
        Class<?>[] types = new Class<?>[0];
        Object[] args = new Object[0];
        TargetObjectSelector tos = new LicenseServiceTargetObjectSelector();

        MethodCall methodCall = new MethodCall("getLicensedDistributedWebServerCount", types, args, tos);

        MethodCallResult methodCallResult = null;
        try {
            methodCallResult = AnthillClient.getInstance().executeMethodCall(methodCall);
            Integer result = (Integer) methodCallResult.replay();
            return result.intValue();
        }
        catch (Throwable e) {
            throw new AnthillRuntimeException(e);
        }
    }

    /**
     * Integer round trip; the count is read in a different call from getCommittersUsingSeats, so
     * it need not equal that array's length if seats change in between.
     */
    public int getCommittersUsingSeatsCount() {
        Class<?>[] types = new Class<?>[0];
        Object[] args = new Object[0];
        TargetObjectSelector tos = new LicenseServiceTargetObjectSelector();

        MethodCall methodCall = new MethodCall("getCommittersUsingSeatsCount", types, args, tos);

        MethodCallResult methodCallResult = null;
        try {
            methodCallResult = AnthillClient.getInstance().executeMethodCall(methodCall);
            Integer result = (Integer) methodCallResult.replay();
            return result.intValue();
        }
        catch (Throwable e) {
            throw new AnthillRuntimeException(e);
        }
    }

    /**
     * Integer round trip; the value is whatever the remote side returns, with no range check here.
     */
    public int getCommitterStaleDays() {
        Class<?>[] types = new Class<?>[0];
        Object[] args = new Object[0];
        TargetObjectSelector tos = new LicenseServiceTargetObjectSelector();

        MethodCall methodCall = new MethodCall("getCommitterStaleDays", types, args, tos);

        MethodCallResult methodCallResult = null;
        try {
            methodCallResult = AnthillClient.getInstance().executeMethodCall(methodCall);
            Integer result = (Integer) methodCallResult.replay();
            return result.intValue();
        }
        catch (Throwable e) {
            throw new AnthillRuntimeException(e);
        }
    }

    /**
     * Integer round trip for the agent usage figure compared against getLicensedAgentCount.
     */
    public int getAgentLicensesUsed() {
        Class<?>[] types = new Class<?>[0];
        Object[] args = new Object[0];
        TargetObjectSelector tos = new LicenseServiceTargetObjectSelector();

        MethodCall methodCall = new MethodCall("getAgentLicensesUsed", types, args, tos);

        MethodCallResult methodCallResult = null;
        try {
            methodCallResult = AnthillClient.getInstance().executeMethodCall(methodCall);
            Integer result = (Integer) methodCallResult.replay();
            return result.intValue();
        }
        catch (Throwable e) {
            throw new AnthillRuntimeException(e);
        }
    }

    /**
     * Integer round trip; as with the other counts, a null reply throws rather than reading as 0.
     */
    public int getRelayServerLicensesUsed() {
        Class<?>[] types = new Class<?>[0];
        Object[] args = new Object[0];
        TargetObjectSelector tos = new LicenseServiceTargetObjectSelector();

        MethodCall methodCall = new MethodCall("getRelayServerLicensesUsed", types, args, tos);

        MethodCallResult methodCallResult = null;
        try {
            methodCallResult = AnthillClient.getInstance().executeMethodCall(methodCall);
            Integer result = (Integer) methodCallResult.replay();
            return result.intValue();
        }
        catch (Throwable e) {
            throw new AnthillRuntimeException(e);
        }
    }

    /**
     * Integer round trip, the usage counterpart of getLicensedDistributedWebServerCount.
     */
    public int getDistributedWebServerLicensesUsed() {
        Class<?>[] types = new Class<?>[0];
        Object[] args = new Object[0];
        TargetObjectSelector tos = new LicenseServiceTargetObjectSelector();

        MethodCall methodCall = new MethodCall("getDistributedWebServerLicensesUsed", types, args, tos);

        MethodCallResult methodCallResult = null;
        try {
            methodCallResult = AnthillClient.getInstance().executeMethodCall(methodCall);
            Integer result = (Integer) methodCallResult.replay();
            return result.intValue();
        }
        catch (Throwable e) {
            throw new AnthillRuntimeException(e);
        }
    }

    /**
     * The reply must be exactly a Long[]; an array of another type, such as long[] or Object[],
     * fails the cast and is wrapped as AnthillRuntimeException. A null reply is returned as null.
     */
    public Long[] getLicenseIdArray() {
        Class<?>[] types = new Class<?>[0];
        Object[] args = new Object[0];
        TargetObjectSelector tos = new LicenseServiceTargetObjectSelector();

        MethodCall methodCall = new MethodCall("getLicenseIdArray", types, args, tos);

        MethodCallResult methodCallResult = null;
        try {
            methodCallResult = AnthillClient.getInstance().executeMethodCall(methodCall);
            return (Long[]) methodCallResult.replay();
        }
        catch (Throwable e) {
            throw new AnthillRuntimeException(e);
        }
    }

    /**
     * Single String parameter: types and args are parallel arrays with one entry each. The
     * explicit String.class keeps the parameter type known even when licenseStr is null, because a
     * null argument carries no runtime class.
     */
    public Long addLicense(String licenseStr)
    	throws IllegalStateException, PersistenceException {

        Class<?>[] types = new Class<?>[] {String.class};
        Object[] args = new Object[] {licenseStr};
        TargetObjectSelector tos = new LicenseServiceTargetObjectSelector();
        MethodCall methodCall = new MethodCall("addLicense", types, args, tos);

        MethodCallResult methodCallResult = null;
        try {
            methodCallResult = AnthillClient.getInstance().executeMethodCall(methodCall);
            // The new id comes back as a boxed Long and is returned without unboxing, so a null
            // reply reaches the caller unchanged.
            return (Long) methodCallResult.replay();
        }
        catch (IllegalStateException e) {
        	throw e;
        }
        catch (PersistenceException e) {
        	throw e;
        }
        catch (Throwable e) {
            throw new AnthillRuntimeException(e);
        }
    }

    /**
     * Long.class is given explicitly, so a null licenseId still describes a one-parameter Long
     * signature.
     */
    public void removeLicense(Long licenseId)
    	throws IllegalStateException, PersistenceException {

        Class<?>[] types = new Class<?>[] {Long.class};
        Object[] args = new Object[] {licenseId};
        TargetObjectSelector tos = new LicenseServiceTargetObjectSelector();
        MethodCall methodCall = new MethodCall("removeLicense", types, args, tos);

        MethodCallResult methodCallResult = null;
        try {
            methodCallResult = AnthillClient.getInstance().executeMethodCall(methodCall);
            // The replayed value is discarded; replay() is still called, so any exception from it
            // is sorted by the catches below just like one from executeMethodCall.
            methodCallResult.replay();
            return;
        }
        catch (IllegalStateException e) {
        	throw e;
        }
        catch (PersistenceException e) {
        	throw e;
        }
        catch (Throwable e) {
            throw new AnthillRuntimeException(e);
        }
    }

    /**
     * Same argument shape and exception pass-through as removeLicense; only the method name sent
     * differs.
     */
    public void markLicenseInactive(Long licenseId)
    	throws IllegalStateException, PersistenceException {

        Class<?>[] types = new Class<?>[] {Long.class};
        Object[] args = new Object[] {licenseId};
        TargetObjectSelector tos = new LicenseServiceTargetObjectSelector();
        MethodCall methodCall = new MethodCall("markLicenseInactive", types, args, tos);

        MethodCallResult methodCallResult = null;
        try {
            methodCallResult = AnthillClient.getInstance().executeMethodCall(methodCall);
            // Value ignored as in removeLicense; the call matters only for whether it throws.
            methodCallResult.replay();
            return;
        }
        catch (IllegalStateException e) {
        	throw e;
        }
        catch (PersistenceException e) {
        	throw e;
        }
        catch (Throwable e) {
            throw new AnthillRuntimeException(e);
        }
    }

    /**
     * Unlike markLicenseInactive, this has no pass-through catches, so even an
     * IllegalStateException here reaches the caller wrapped in AnthillRuntimeException.
     */
    public boolean isLicenseInactive(Long licenseId) {
        Class<?>[] types = new Class<?>[] {Long.class};
        Object[] args = new Object[] {licenseId};
        TargetObjectSelector tos = new LicenseServiceTargetObjectSelector();
        MethodCall methodCall = new MethodCall("isLicenseInactive", types, args, tos);

        MethodCallResult methodCallResult = null;
        try {
            methodCallResult = AnthillClient.getInstance().executeMethodCall(methodCall);
            Boolean result = (Boolean) methodCallResult.replay();
            return result.booleanValue();
        }
        catch (Throwable e) {
            throw new AnthillRuntimeException(e);
        }

    }

    /**
     * Takes the same one-Long argument shape as isLicenseInactive and returns the String reply as
     * is, so null passes back unchanged.
     */
    public String getLicenseInvalidReason(Long licenseId) {
        Class<?>[] types = new Class<?>[] {Long.class};
        Object[] args = new Object[] {licenseId};
        TargetObjectSelector tos = new LicenseServiceTargetObjectSelector();
        MethodCall methodCall = new MethodCall("getLicenseInvalidReason", types, args, tos);

        MethodCallResult methodCallResult = null;
        try {
            methodCallResult = AnthillClient.getInstance().executeMethodCall(methodCall);
            String result = (String) methodCallResult.replay();
            return result;
        }
        catch (Throwable e) {
            throw new AnthillRuntimeException(e);
        }
    }

    /**
     * The array cast works as in getLicenseIdArray: the reply must be exactly
     * RepositoryCommitter[], or the ClassCastException is wrapped.
     */
    public RepositoryCommitter[] getCommittersUsingSeats() {
        Class<?>[] types = new Class<?>[0];
        Object[] args = new Object[0];
        TargetObjectSelector tos = new LicenseServiceTargetObjectSelector();

        MethodCall methodCall = new MethodCall("getCommittersUsingSeats", types, args, tos);

        MethodCallResult methodCallResult = null;
        try {
            methodCallResult = AnthillClient.getInstance().executeMethodCall(methodCall);
            return (RepositoryCommitter[]) methodCallResult.replay();
        }
        catch (Throwable e) {
            throw new AnthillRuntimeException(e);
        }
    }

    /**
     * Every failure from the call, of whatever type, reaches the caller as AnthillRuntimeException
     * from the single Throwable catch below.
     */
    public License decryptLicense(String licenseStr)
        throws LicenseValidationException, GeneralSecurityException,
               IOException {

        Class<?>[] types = new Class<?>[] {String.class};
        Object[] args = new Object[] {licenseStr};
        TargetObjectSelector tos = new LicenseServiceTargetObjectSelector();

        MethodCall methodCall = new MethodCall("decryptLicense", types, args, tos);

        MethodCallResult methodCallResult = null;
        try {
            methodCallResult = AnthillClient.getInstance().executeMethodCall(methodCall);
            // The reply must be a License; a null reply is returned as null.
            return (License) methodCallResult.replay();
        }
        catch (Throwable e) {
            throw new AnthillRuntimeException(e);
        }
    }

    /**
     * No-argument call whose reply is cast to String[]; a null reply casts without error and is
     * returned as null.
     */
    public String[] getExpiringLicenses() {
        Class<?>[] types = new Class<?>[0];
        Object[] args = new Object[0];
        TargetObjectSelector tos = new LicenseServiceTargetObjectSelector();

        MethodCall methodCall = new MethodCall("getExpiringLicenses", types, args, tos);

        MethodCallResult methodCallResult = null;

        try {
            methodCallResult = AnthillClient.getInstance().executeMethodCall(methodCall);
            return (String[]) methodCallResult.replay();
        }
        catch (Throwable e) {
            throw new AnthillRuntimeException(e);
        }
    }
}
