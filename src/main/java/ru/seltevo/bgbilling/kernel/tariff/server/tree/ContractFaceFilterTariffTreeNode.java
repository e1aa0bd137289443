/*
 * Tariff-tree filter that passes only requests whose contract face type matches the node's
 * setting. The setting is read once, in the constructor, from the node's JSON config.
 */
package ru.seltevo.bgbilling.kernel.tariff.server.tree;

import org.json.JSONObject;

import ru.seltevo.common.ParameterMap;
import ru.seltevo.common.worker.ThreadContext;

/**
 * Фильтрация по типу абонента.
 */
public class ContractFaceFilterTariffTreeNode
    extends TariffTreeNode<AbstractTariffRequest<ServiceCost>, TariffContext, TreeContext, ThreadContext>
{
    /** возможные значения: fiz/ur */
    private String faceType;

    public ContractFaceFilterTariffTreeNode(int treeId, ParameterMap config)
    {
        super(treeId, config);

        // читаем настройки узла, установленные через web-интерфейс в виде json
        String nodeConfig = config.get("", "{}");

        // игнорируем если не json
        if( !nodeConfig.startsWith("{")) nodeConfig = "{}";

        // A missing key gives "ur". Any value other than "fiz" or "ur" makes executeImpl return 0
        // for every request.
        faceType = new JSONObject(nodeConfig).optString("faceType", "ur");
    }

    @Override
    protected int executeImpl(Long treeNodeId, Long parentTreeNodeId, AbstractTariffRequest<ServiceCost> req, TariffContext context, TreeContext treeContext, ThreadContext workerContext)
    {
        // && binds before ||, so with "fiz" a face type of 0 passes, and with "ur" a face type of
        // 1 passes.
        if("fiz".equals(faceType) && req.getFaceType() == 0 || "ur".equals(faceType) && req.getFaceType() == 1)
        {
            return 1;
        }

        return 0;
    }
}
