/*
 * Vault changelog marshaller that inherits all XML handling from
 * GetChangelogStepConfigXMLMarshaller.
 */
package com.torrotix.anthill3.domain.source.vault;

import com.torrotix.anthill3.domain.source.GetChangelogStepConfigXMLMarshaller;

public class VaultGetChangelogStepConfigXMLMarshaller
    extends GetChangelogStepConfigXMLMarshaller
{
}
