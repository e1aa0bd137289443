/*
 * Category tree node for IP resources whose children are IP categories.
 */
package seltevo.billing.server.admin.resource.bean;

public class IPResourceCategory
    extends ResourceCategory<IPResourceCategory>
{
}
