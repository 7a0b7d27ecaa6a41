/*
 * Immutable pair of a user's id and handle, filled from FetchUser's JSON response.
 */
package co.evtebex.transport.rest;

public class UserDetails {

    public final Long userId;
    public final String handle;

    public UserDetails(Long userId, String handle) {
        this.userId = userId;
        this.handle = handle;
    }
}
