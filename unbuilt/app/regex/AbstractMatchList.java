/*
 * Abstract class that adds no members to VpnUtils.
 */
package app.regex;

import app.util.VpnUtils;

public abstract class AbstractMatchList extends VpnUtils {}
