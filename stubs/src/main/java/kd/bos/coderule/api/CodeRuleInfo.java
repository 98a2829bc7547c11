/* Stand-in of the host platform: a code rule (the numbering rule of an entity's bills). */
package kd.bos.coderule.api;

public class CodeRuleInfo {
}
