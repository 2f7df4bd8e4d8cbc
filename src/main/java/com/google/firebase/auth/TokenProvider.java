/*
 * Supplies auth tokens asynchronously: getToken returns a Task that yields a TokenResult.
 */
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.firebase.tokens.TokenResult;

public interface TokenProvider {
    Task<TokenResult> getToken(boolean forceRefresh);
}
