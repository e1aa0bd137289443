/*
 * Applies role permissions in two ways. check decides whether a user may write a contract
 * parameter and an object parameter. checkAllowContract narrows a list of permission kits to those
 * whose contract labels and domains match a given contract. The list form opens one pooled
 * connection, loads the contract runtime and domain map once, and then tests each kit with the
 * private overload, which reads contract labels from the shared PermissionOfRoles instance.
 */
package ru.seltevo.bgbilling.kernel.container.security.server;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ru.seltevo.bgbilling.kernel.contract.runtime.ContractRuntime;
import ru.seltevo.bgbilling.kernel.contract.runtime.ContractRuntimeMap;
import ru.seltevo.bgbilling.kernel.module.common.bean.PermissionKit;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.Utils;
import ru.seltevo.oss.kernel.directories.domain.server.DomainRuntimeMap;

public class CheckPermissionKitToAllowContract {

    private static final Logger logger = LogManager.getLogger();

    /**
     * Проверяет, разрешена ли пользователю запись параметра договора и параметра объекта.
     */
    public static boolean check(int parameterId, int opid, int userId) {

        boolean isAllow = true;

        // A non-positive id skips its check, so check(0, 0, userId) returns true. A refused
        // contract parameter returns false before the object parameter is tested.
        if(parameterId > 0)
            isAllow = PermissionOfRoles.checkWriteContractParameter(parameterId, userId);

        if(!isAllow) return false;

        if(opid > 0)
            isAllow = PermissionOfRoles.checkWriteObjectParameter(opid, userId);

        return isAllow;
    }

    /**
     * Возвращает наборы разрешений, допустимые для указанного договора.
     */
    public static List<PermissionKit> checkAllowContract(List<PermissionKit> kits, int contractId) {

        List<PermissionKit> allowsKit = new ArrayList<>();

        // The pooled connection is closed by try-with-resources after all kits are tested.
        try(Connection con = Setup.getSetup().getDBConnectionFromPool()) {
            var runtime = ContractRuntimeMap.getInstance().getContractRuntime(con, contractId);

            DomainRuntimeMap domainRuntimeMap = DomainRuntimeMap.getInstance(con);

            for(PermissionKit kit : kits) {
                if(checkAllowContract(kit, runtime, domainRuntimeMap))
                    allowsKit.add(kit);
            }

        }catch (Exception ex) {
            // Any exception is only logged, and the kits accepted before it, possibly none, are
            // returned.
            logger.error(ex);
        }

        return allowsKit;
    }

    /**
     * Если у набора и у договора заданы метки, то набор допустим при их пересечении
     * и, при заданных доменах, при вхождении домена договора в домены набора.
     */
    private static boolean checkAllowContract(PermissionKit kit, final ContractRuntime runtime, final DomainRuntimeMap domainRuntimeMap) {

        // When there is no runtime for the contract, every kit is allowed.
        if(runtime != null) {
            List<Integer> contractLabelsInKit = kit.getContractLabels();

            List<Integer> contractLabels = PermissionOfRoles.getInstance().getContractLabelsMap().get(runtime.contractId);

            if(Utils.isEmptyCollection(contractLabels) || Utils.isEmptyCollection(contractLabelsInKit))
                return true;

            // True only when the first label found in both lists is greater than zero. Contract
            // labels [3, 7] with kit labels [7] yield 7 and pass, while no shared label yields -1
            // and fails.
            boolean isAllow = contractLabels.stream().filter(contractLabelsInKit::contains).findFirst().orElse(-1) > 0;

            // The kit's domains are expanded to all their descendants, so a contract in a child
            // domain of a kit domain still passes.
            if(isAllow && domainRuntimeMap != null && runtime.getDomainId() > 0 && Utils.notEmptyCollection(kit.getDomenIds()))
                isAllow = domainRuntimeMap.getAllDescendantDomainIds(new HashSet<>(kit.getDomenIds( ))).contains(runtime.getDomainId());

            return isAllow;
        }

        return true;
    }
}
