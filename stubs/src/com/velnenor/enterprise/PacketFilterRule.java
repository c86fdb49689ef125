// Stand-in for the Sony-like enterprise SDK (com.velnenor.enterprise), which no registry serves: a firewall rule
// (only its type is used).
package com.velnenor.enterprise;

public class PacketFilterRule {
}
