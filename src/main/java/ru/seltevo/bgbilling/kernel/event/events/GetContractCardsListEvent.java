/*
 * Local event that collects a contract's cards. Handlers append entries through addCard to the
 * list given at construction, and the caller reads the result back from getCardList.
 */
package ru.seltevo.bgbilling.kernel.event.events;

import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.List;

import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractCard;
import ru.seltevo.bgbilling.kernel.event.common.LocalEvent;
import ru.seltevo.common.SerialUtils;

/**
 * Событие, позволяющее расширить список карточек договора
 */
@XmlRootElement
public class GetContractCardsListEvent extends LocalEvent {

    private static final long serialVersionUID = SerialUtils.generateSerialVersionUID(GetContractCardsListEvent.class);

    private List<ContractCard> cardList;

    @SuppressWarnings("unused")
    protected GetContractCardsListEvent() {
    }

    public GetContractCardsListEvent(int userId, int contractId, List<ContractCard> startList) {
        super(0, contractId, userId);
        this.cardList = startList;
    }

    public List<ContractCard> getCardList() {
        return cardList;
    }

    /**
     * Adds to the very list passed in, so the creator sees the new cards; a null or unmodifiable
     * startList makes this throw.
     */
    public void addCard(String id, String title) {
        final ContractCard card = new ContractCard();
        card.setId(id);
        card.setTitle(title);
        cardList.add(card);
    }

}
