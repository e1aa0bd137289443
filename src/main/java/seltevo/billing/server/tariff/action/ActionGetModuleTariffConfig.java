/*
 * Writes the raw bytes of a module's tariff config, looked up by module name, straight to the
 * servlet response instead of the XML document.
 */
package seltevo.billing.server.tariff.action;

import seltevo.billing.server.tariff.action.base.ActionBase;

import jakarta.servlet.http.HttpServletResponse;

import ru.seltevo.bgbilling.kernel.tariff.server.bean.TariffTreeBuilder;

public class ActionGetModuleTariffConfig extends ActionBase
{

    @Override
    public void doAction() throws Exception
    {
        String module = getParameter("moduleName", null);
        if (module != null)
        {
            TariffTreeBuilder ttb = new TariffTreeBuilder(con);
            // The servlet response is taken from the "response" request attribute.
            HttpServletResponse response = (HttpServletResponse) request.getAttribute("response");
            byte[] data;
            try
            {
                data = ttb.getModuleTariffConfig(module);
                // A null result writes nothing to the response.
                if (data != null)
                {
                    response.getOutputStream().write(data);
                }
            }
            catch (Exception ex)
            {
                // A lookup or write failure is printed to standard error, and doAction still
                // returns normally.
                ex.printStackTrace();
            }
        }
    }
}
