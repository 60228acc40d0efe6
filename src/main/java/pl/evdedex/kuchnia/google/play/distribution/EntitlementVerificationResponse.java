package pl.evdedex.kuchnia.google.play.distribution;

import pl.evdedex.kuchnia.google.play.model.vo.FolioDescriptor;

/**
 * The distribution server's answer that the user may download a folio: the folio as the server
 * now describes it, and the nonce that confirms the completed download.
 */
public class EntitlementVerificationResponse {
    public FolioDescriptor folioDescriptor;
    public String downloadCompleteNonce;
}
