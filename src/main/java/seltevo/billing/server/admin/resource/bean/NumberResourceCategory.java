/*
 * Category tree node for number resources whose children are number categories.
 */
package seltevo.billing.server.admin.resource.bean;

public class NumberResourceCategory
    extends ResourceCategory<NumberResourceCategory>
{
}
