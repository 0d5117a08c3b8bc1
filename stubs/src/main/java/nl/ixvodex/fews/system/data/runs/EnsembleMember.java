// Stand-in for the maker's library class nl.ixvodex.fews.system.data.runs.EnsembleMember: a member of an ensemble.
package nl.ixvodex.fews.system.data.runs;

public final class EnsembleMember {

    /** The default ensemble of FEWS. */
    public static final EnsembleMember MAIN = new EnsembleMember("main");

    private final String ensembleId;

    public EnsembleMember(String ensembleId) {
        this.ensembleId = ensembleId;
    }

    public String getEnsembleId() {
        return ensembleId;
    }
}
