/*
 * Public page action that lists the services open without login: each of two Setup flags adds one
 * dashboard tile, and the list goes to the view together with the page title and JSP path.
 */
package ru.seltevo.bgbilling.kernel.admin.navigation.server.action.pub;

import java.util.ArrayList;
import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.container.web.action.AbstractAction;
import ru.seltevo.bgbilling.kernel.contract.dashboard.common.bean.DashboardItem;

public class ActionNavigation
    extends AbstractAction
{
    public ActionNavigation()
    {
        super( "" );
    }

    @Override
    public void execute()
        throws BGException
    {
        final List<DashboardItem> dashboardItems = new ArrayList<>();
        // Access restore is on by default, so its tile shows unless the flag is explicitly set to
        // false.
        if ( setup.getBoolean( "pub.access.restore.enable", true ) )
        {
            final DashboardItem dashboardItem = new DashboardItem()
                .setAction( "AccessRestore" )
                .setIcon( "default/security.png" )
                .setTitle( "Восстановление доступа в ЛК" )
                .setDescription( "Если не помните номер договора или пароль для доступа в Личный Кабинет(ЛК), попробуйте восстановить его с помощью данного сервиса." );
            dashboardItems.add( dashboardItem );
        }
        // Payment is off by default and shows only when the flag is true; with both flags off, the
        // page receives an empty list.
        if ( setup.getBoolean( "pub.payment.enable", false ) )
        {
            final DashboardItem dashboardItem = new DashboardItem()
                .setAction( "DoTransaction" )
                .setIcon( "default/payment.png" )
                .setTitle( "Пополнение счета" )
                .setDescription( "Пополнение счета договора с помощью он-лайн способов (оплата картой, СБП, QR-код и т.д.)" );
            dashboardItems.add( dashboardItem );
        }

        setResultParam( "pageTitle", "Доступные сервисы" );
        setResultParam( "jspPage", "contract/navigation.jsp" );
        // The view gets the list even when it is empty.
        setResultParam( "dashboardItems", dashboardItems );
    }
}
