package com.torrotix.devilfish.services.var;

/**
 * Sets the variables a VarService starts with, and goes back to on a reset.
 */
public interface VarServiceDefaultVariables {

    void setDefaultVariables(VarService varService);
}
