package com.mivilin.starlinkdev.shield

/** Résolveurs DNS-over-HTTPS proposés ; l'ordre de l'enum est aussi l'ordre de repli. */
enum class DohProvider(val label: String, val url: String) {
    CLOUDFLARE("Cloudflare (1.1.1.1)", "https://cloudflare-dns.com/dns-query"),
    GOOGLE("Google (8.8.8.8)", "https://dns.google/dns-query"),
    QUAD9("Quad9 (9.9.9.9)", "https://dns.quad9.net/dns-query"),
}
