package com.torrotix.devilfish.services.command;

/**
 * Told the receipt of a command as soon as it has been started, before its result is known.
 */
public interface CommandReceiptCallback {

    void receiptReceived(CommandReceipt receipt);
}
