package almeRel;

import com.elredor.generalStore.utilities.mofmodel.ICompositeRelationInfoProvider;

import ru.jallezo.mdf.ext.MDFObject;

/**
 * Diese Klasse prüft Elementzugriffe unter Rücksicht von Löschvorgängen
 */
public class RemovalChecker {

    /**
     * intern benötigter Information Provider für Kompositionsbeziehungen
     */
    private ICompositeRelationInfoProvider compositeInfoProvider;

    /**
     * Standardkonstruktor an dem der Informationsprovider übergeben werden muss
     *
     * @param compositeInfoProvider geeigneter Informationsprovider für Kompositionsbeziehungen
     */
    private RemovalChecker(ICompositeRelationInfoProvider compositeInfoProvider) {
        this.compositeInfoProvider = compositeInfoProvider;
    }

    /**
     * Überprüft ob eines der beiden Objekte einer Beziehung, die keine Kompositionsbeziehung ist, zum Entfernen vorgemerkt ist
     *
     * @param owner Besitzer der Beziehung
     * @param target Ziel der Beziehung
     * @param referenceName Name der Beziehung
     * @return true, wenn die Beziehung keine Kompositionsbeziehung ist und eines der beiden Objekte zum Entfernen vorgemerkt ist
     */
    public boolean isCascadeRemove(MDFObject owner, MDFObject target, String referenceName) {
        // A missing owner or target never counts as a cascade removal.
        if(owner == null) return false;
        if(target == null) return false;

        // Composite relations, in either direction, are left out even when an end is scheduled for
        // removal; only plain references count as cascade removals.
        if(compositeInfoProvider.isCompositeOrOppositeCompositeRelation(owner, referenceName)) {
            return false;
        }
        if(owner.isScheduledForRemove() || target.isScheduledForRemove()) {
            return true;
        }

        return false;
    }

    /**
     * Erzeugt eine Standardinstanz dieser Klasse mit einem Standard CompositeRelationInfoProvider
     *
     * @return RemovalChecker mit Standardeinstellungen
     */
    public static RemovalChecker createDefault() {
        // Uses the default provider from CompositeRelationProvider.create().
        return RemovalChecker.create(CompositeRelationProvider.create());
    }

    /**
     * Erzeugt eine Instanz dieser Klasse mit dem übergebenen CompositeRelationInfoProvider
     *
     * @param compositeInfoProvider geeigneter Informationsprovider für Kompositionsbeziehungen
     * @return RemovalChecker auf Basis des übergebenen Provider für Kompositionsbeziehungen
     */
    public static RemovalChecker create(ICompositeRelationInfoProvider compositeInfoProvider) {
        return new RemovalChecker(compositeInfoProvider);
    }
}
