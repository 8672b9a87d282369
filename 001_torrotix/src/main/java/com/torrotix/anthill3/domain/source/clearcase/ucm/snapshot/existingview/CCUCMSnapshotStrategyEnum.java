/*
 * Lists the three view strategies a source config stores and persists by name.
 */
package com.torrotix.anthill3.domain.source.clearcase.ucm.snapshot.existingview;

public enum CCUCMSnapshotStrategyEnum {
    ALWAYS_CREATE,
    CREATE_ONCE,
    USE_EXISTING
}
