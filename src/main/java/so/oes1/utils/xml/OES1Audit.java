package so.oes1.utils.xml;

/**
 * Anchor for OES1Response's entity resolver, which loads the DTDs relative to this class.
 */
public class OES1Audit {
}
