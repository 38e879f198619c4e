package com.zalbetix.reminder;

/**
 * Moteur PUR de décision du rappel « Maison » — sans Android.
 * Entrées : phase, événement, nombre de tâches en attente, présence d'un bureau.
 * Sortie : nouvelle phase + faut-il notifier.
 *
 * Règles d'or : on ne notifie que s'il y a réellement des tâches en attente (RG-01),
 * et une seule fois pour un trajet retour (RG-02 — re-armé sur vraie sortie de maison).
 */
final class Engine {

    static final String AT_HOME    = "at_home";
    static final String AWAY       = "away";
    static final String RETURNING  = "returning";
    static final String NOTIFIED   = "notified";

    static final String ENTER_RING    = "enterRing";
    static final String LEAVE_HOME    = "leaveHome";
    static final String ARRIVE_HOME   = "arriveHome";
    static final String LEAVE_OFFICE  = "leaveOffice";

    static final class Decision {
        final String phase;
        final boolean notify;
        final String reason;
        Decision(String phase, boolean notify, String reason) {
            this.phase = phase; this.notify = notify; this.reason = reason;
        }
    }

    /**
     * Pure transition: the caller stores the returned phase. A null event throws
     * NullPointerException from the string switch. Unknown events keep the phase and never notify.
     */
    static Decision step(String phase, String event, int pending, boolean hasOffice) {
        switch (event) {
            case ARRIVE_HOME:
                // Réarme pour le prochain trajet retour.
                return new Decision(AT_HOME, false, "Arrivé à la maison : prêt pour le prochain trajet retour.");

            case LEAVE_HOME:
                return new Decision(AWAY, false, "Départ de la maison.");

            case LEAVE_OFFICE:
                // Keeping NOTIFIED stops a second office departure from re-arming the same trip.
                // Only LEAVE_HOME or ARRIVE_HOME replace it.
                if (NOTIFIED.equals(phase)) return new Decision(phase, false, "Rappel déjà fait pour ce trajet.");
                return new Decision(RETURNING, false, "Départ du bureau : trajet retour en cours.");

            case ENTER_RING:
                // Checked first, so a repeated ring entry never notifies twice, whatever hasOffice
                // is.
                if (NOTIFIED.equals(phase)) return new Decision(phase, false, "Rappel déjà fait pour ce trajet (RG-02).");
                if (AT_HOME.equals(phase)) return new Decision(phase, false, "Déjà à la maison.");
                // Avec un bureau connu, seul un trajet parti du bureau compte comme retour.
                if (hasOffice && !RETURNING.equals(phase)) {
                    return new Decision(phase, false, "Pas de départ du bureau détecté : ce n’est pas le trajet retour.");
                }
                // The phase is left as is, so a later ring entry on the same trip can still notify
                // once tasks are pending.
                if (pending <= 0) return new Decision(phase, false, "Aucune tâche à faire : pas de rappel (RG-01).");
                return new Decision(NOTIFIED, true, "Rappel de " + pending + " tâche(s) avant d’arriver.");

            default:
                return new Decision(phase, false, "");
        }
    }
}
