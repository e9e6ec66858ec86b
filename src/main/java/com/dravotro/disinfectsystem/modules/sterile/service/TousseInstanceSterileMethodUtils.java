/*
 * Static checks that scanned instrument packs share one sterilization program and match the
 * program picked for the run, throwing a RuntimeException with a user-facing message on the first
 * mismatch. The overloads build on each other: the container-and-list version checks each
 * container and then each loose pack.
 */
package com.dravotro.disinfectsystem.modules.sterile.service;

import com.dravotro.disinfectsystem.common.model.ContainerStatus2;
import com.dravotro.disinfectsystem.common.model.Program;
import com.dravotro.disinfectsystem.common.model.TousseInstance;

import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class TousseInstanceSterileMethodUtils {
    /**
     * Compares every pack in the container against the first one with null-safe string equality,
     * so packs whose types are all null pass. For example, types A, A, B throw when the third pack
     * is reached. A null container status or an empty pack list passes.
     */
    public static void checkTousseInstanceSterileMethod(ContainerStatus2 containerStatus) {
        if (containerStatus != null) {
            List<TousseInstance> tousseInstanceList = containerStatus.getTousseInstances();
            if (CollectionUtils.isNotEmpty(tousseInstanceList)) {
                String sterileType = tousseInstanceList.get(0).getSterilingType();
                for (TousseInstance ti : tousseInstanceList) {
                    if (!StringUtils.equals(ti.getSterilingType(), sterileType)) {
                        // The container name is left out of the message when there is no container.
                        throw new RuntimeException((containerStatus.getContainer() != null
                                ? containerStatus.getContainer().getName() : "") + "中包含不同的灭菌程序的物品！");
                    }
                }
            }
        }
    }

    /**
     * The first call has already made all packs in the container agree, so comparing only the
     * first pack to the program covers every pack. When sterileMethod is non-null, containerStatus
     * must also be non-null, because it is read directly below.
     */
    public static void checkTousseInstanceSterileMethod(Program sterileMethod, ContainerStatus2 containerStatus) {
        checkTousseInstanceSterileMethod(containerStatus);
        if (sterileMethod != null) {

            if (CollectionUtils.isNotEmpty(containerStatus.getTousseInstances())) {
                if (!StringUtils.equals(sterileMethod.getName(), containerStatus.getTousseInstances().get(0).getSterilingType())) {
                    throw new RuntimeException((containerStatus.getContainer() != null
                            ? containerStatus.getContainer().getName() : "") + "中物品与所选灭菌程序不匹配");
                }
            }
        }
    }

    /**
     * Same two checks as the container version, for a bare list of packs with a message that names
     * no container. A null or empty list, or a null program, skips the matching step.
     */
    public static void checkTousseInstanceSterileMethod(Program sterileMethod, List<TousseInstance> tousseInstances) {
        if (CollectionUtils.isNotEmpty(tousseInstances)) {
            // 保证加扫描的所有物品灭菌程序相同
            String sterilingType = tousseInstances.get(0).getSterilingType();
            for (TousseInstance tousseInstance : tousseInstances) {
                if (!StringUtils.equals(tousseInstance.getSterilingType(), sterilingType)) {
                    throw new RuntimeException("扫描器械包中包含不同的灭菌程序的物品！");
                }
            }
            // 确保灭菌程序不与已选择的灭菌程序冲突
            if (sterileMethod != null) {
                if (!StringUtils.equals(sterilingType, sterileMethod.getName())) {
                    throw new RuntimeException("扫描器械包中物品与所选灭菌程序不匹配");
                }
            }
        }
    }

    /**
     * Per-pack check whose message names the pack and its own program. Either argument being null
     * passes silently.
     */
    public static void checkTousseInstanceSterileMethod(Program sterileMethod, TousseInstance tousseInstance) {
        if (tousseInstance != null && sterileMethod != null) {
            if (!StringUtils.equals(tousseInstance.getSterilingType(), sterileMethod.getName())) {
                String format = tousseInstance.getTousseName() + "的灭菌程序为【"
                        + tousseInstance.getSterilingType() + "】";
                throw new RuntimeException(format);
            }
        }
    }

    /**
     * Containers are checked before the loose packs, and the first failure stops all further
     * checks. A null program still enforces that each container holds a single program.
     */
    public static void checkTousseInstanceSterileMethod(Program sterileMethod,
                                                        List<ContainerStatus2> containerStatusList,
                                                        List<TousseInstance> addedTousseInstances) {
        if (CollectionUtils.isNotEmpty(containerStatusList)) {
            for (ContainerStatus2 containerStatus : containerStatusList) {
                checkTousseInstanceSterileMethod(sterileMethod, containerStatus);
            }
        }
        if (CollectionUtils.isNotEmpty(addedTousseInstances)) {
            for (TousseInstance tousseInstance : addedTousseInstances) {
                checkTousseInstanceSterileMethod(sterileMethod, tousseInstance);
            }
        }
    }
}
