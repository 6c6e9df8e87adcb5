package com.mivilin.starlinkdev.research

/** Lectures étendues, organisées par thème ; chaque entrée correspond à une requête distincte. */
val ADVANCED_READS: Map<String, List<AdvRead>> = linkedMapOf(
    "Système" to listOf(
        AdvRead("time", "Horloge interne", "Temps Unix (nanosecondes) tel que vu par l'antenne."),
        AdvRead("get_network_interfaces", "Interfaces réseau", "Toutes les interfaces (Ethernet, Wi-Fi, pont) : IP, MAC, état."),
        AdvRead("get_connections", "Connexions actives", "Table des connexions suivies par le pare-feu du routeur."),
        AdvRead("get_log", "Journal système", "Journal brut du terminal (syslog, hors-ligne, persistant)."),
        AdvRead("get_persistent_stats", "Statistiques persistantes", "Compteurs conservés entre redémarrages."),
        AdvRead("get_diagnostics", "Diagnostics complets", "Auto-test matériel, alertes, position, alignement (antenne et routeur)."),
    ),
    "Antenne" to listOf(
        AdvRead("dish_get_context", "Contexte radio", "Cellule, satellite, passerelle actuels ; historique de coupures courtes."),
        AdvRead("dish_get_emc", "Compatibilité électromagnétique", "État de régulation EMC de l'antenne."),
        AdvRead("dish_get_data", "Données brutes de l'antenne", "Export brut additionnel du firmware."),
        AdvRead("get_gnss_measurement", "Mesures GNSS brutes", "Mesures satellite par satellite (bien plus détaillé que la position seule)."),
        AdvRead("get_radio_stats", "Statistiques radio", "Statistiques du lien radio satellite."),
    ),
    "Transceiver (RF)" to listOf(
        AdvRead("transceiver_get_status", "État du transceiver", "Modulateur, démodulateur, état TX/RX, température."),
        AdvRead("transceiver_get_telemetry", "Télémétrie du transceiver", "Pointage d'antenne, SNR, ID satellite, cadence de transmission : la télémétrie radio la plus fine disponible en lecture."),
    ),
    "Wi-Fi / routeur" to listOf(
        AdvRead("wifi_get_ping_metrics", "Métriques de ping du routeur", "Historique détaillé de latence du routeur."),
        AdvRead("wifi_get_client_history", "Historique des clients", "Historique de connexion des appareils Wi-Fi."),
        AdvRead("wifi_backhaul_stats", "Statistiques de liaison mesh", "Si plusieurs routeurs Starlink sont en mesh."),
    ),
)
