/*
 * Lists the contract card layouts defined in setup, renders a contract through a card's stylesheet
 * into a PDF, builds a contract's XML, and reads a card's stylesheet file. Cards come from setup
 * keys "contractcard.1", "contractcard.2" and so on, each in the form "id:title" or
 * "id:title:groups". contractCardList filters them by the contract's groups and passes the list to
 * an event listener. contractCardExport first calls contractCardList, so only a card listed for
 * that contract can be rendered. contractCardXml and contractCardXsl read more setup keys under
 * the same "contractcard" prefix.
 */
package ru.seltevo.bgbilling.kernel.contract.api.server.service;

import seltevo.billing.server.contract.bean.ContractUtils;

import jakarta.jws.WebService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamWriter;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.common.dto.FileDto;
import ru.seltevo.bgbilling.kernel.container.service.server.AbstractService;
import ru.seltevo.bgbilling.kernel.container.web.action.XSLManager;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.Contract;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractCard;
import ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractCardService;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.kernel.event.events.GetContractCardsListEvent;
import ru.seltevo.common.FOUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;

@WebService(endpointInterface = "ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractCardService")
public class ContractCardServiceImpl
    extends AbstractService
    implements ContractCardService
{

    @Override
    public List<ContractCard> contractCardList(int contractId)
            throws BGException
    {
        List<ContractCard> cards = new ArrayList<>();

        // Starts as "" rather than null so the loop body runs at least once. Scanning stops at the
        // first missing index: with keys .1 and .3 but no .2, only .1 is read.
        String card = "";
        // A contractId of 0 or below means there is no contract, so the group filter below is
        // skipped and every well-formed card is listed.
        Contract contract = (contractId > 0) ? getContract( contractId ) : null;
        int i=1;
        while (card != null) {
            card = getSetup().get("contractcard."+ i, null);

            if (card != null) {
                // The limit of 3 keeps later colons inside the third part: "a.xsl:Main:1,2" gives
                // ["a.xsl", "Main", "1,2"].
                String[] arr = card.split(":", 3);

                // An entry needs at least an id and a title. It is listed when there is no
                // contract, when it has no group part, or when the contract's group bits share at
                // least one bit with the mask Utils.enumToMask builds from the third part.
                if (arr.length > 1 && (contract == null || arr.length <= 2 || (contract.getGroups() & Utils.enumToMask(arr[2])) != 0)) {
                    ContractCard contractCard = new ContractCard();
                    // The id is trimmed but the title is kept as written, so contractCardExport
                    // must be given the trimmed id.
                    contractCard.setId(arr[0].trim());
                    contractCard.setTitle( arr[1] );
                    cards.add(contractCard);
                }
            }

            i++;
        }

        // Listeners receive this same cards list, and the result below is copied from that list
        // after the request returns, not from the event that comes back.
        GetContractCardsListEvent event = new GetContractCardsListEvent(userId, contractId, cards);
        event = EventProcessor.getInstance().request(event);

        return new ArrayList<ContractCard>(cards);
    }

    @Override
    public FileDto contractCardExport( int contractId, String contractCardId )
            throws BGException
    {
        return tryReturn(() -> {
            // проверяет что карта доступна
            List<ContractCard> contractCardList = contractCardList( contractId );
            // Matching is exact string equality against the ids from contractCardList, which uses
            // the same contract filtering.
            boolean exists = false;
            for( ContractCard contractCard : contractCardList ) {
                if( contractCard.getId().equals( contractCardId ) ) {
                    exists = true;
                    break;
                }
            }

            // An id that is not listed for this contract, including one hidden by the group
            // filter, is refused before any XML is built.
            if( !exists )
                throw new BGIllegalArgumentException();

            DocumentBuilderFactory dFactory = DocumentBuilderFactory.newInstance();
            dFactory.setNamespaceAware( true );
            DocumentBuilder docBuilder = dFactory.newDocumentBuilder();
            Document document = docBuilder.newDocument();
            // The card element is filled first and is attached as the document root only after the
            // contract XML has been streamed into it.
            Element card = document.createElement( "card" );
            // The user element is written before the contract data, so it comes first inside card.
            Element user = XMLUtils.createElement( card, "user" );
            user.setAttribute( "id", String.valueOf( this.userId ) );

            XMLOutputFactory factory = XMLOutputFactory.newInstance();
            // The StAX writer targets a DOMResult on the card element, so addContractXML writes
            // its nodes straight into that element.
            XMLStreamWriter w = factory.createXMLStreamWriter( new DOMResult( card ) );
            new ContractUtils( getConnection() ).addContractXML( contractId, w, true );

            document.appendChild( card );

            ByteArrayOutputStream baos = new ByteArrayOutputStream( 10000 );
            // The card id is also the stylesheet name passed to XSLManager. The FO renderer writes
            // PDF bytes into baos, and 10000 is only its starting capacity.
            XSLManager.getInstance().transform( new DOMSource( document ), contractCardId, FOUtils.renderSAXResult( baos, "application/pdf" ) );
            baos.flush();

            // FileDto carries the PDF as a Base64 string rather than raw bytes.
            return new FileDto()
                    .setContentType( "application/pdf" )
                    .setFileName( "export.pdf" )
                    .setData( Base64.getEncoder().encodeToString( baos.toByteArray() ) );
        });
    }

    @Override
    public String contractCardXml(int contractId, String contractCardKey, String contentType)
            throws BGException
    {
        return tryReturn(()-> {
            Document doc = XMLUtils.newDocument();
            Element rootNode = XMLUtils.createElement(doc, "data");
            rootNode.setAttribute("xslt", "contract.xsl");
            Element elemUser = XMLUtils.createElement(rootNode, "user");
            elemUser.setAttribute("id", String.valueOf(userId));
            XMLOutputFactory factory = XMLOutputFactory.newInstance();
            XMLStreamWriter xmlStreamWriter = factory.createXMLStreamWriter(new DOMResult(rootNode));
            // A null or empty key gives the prefix "contractcard", so settings are read as
            // "contractcard.withParams". The key "full" gives "contractcard.full.withParams".
            String prefix = "contractcard"
                    + ((contractCardKey == null || contractCardKey.isEmpty()) ? "" : "." + contractCardKey);
            // If the keys are missing, parameters are included and sub- and super-contracts are
            // left out.
            boolean withParams = getSetup().getBoolean(prefix + ".withParams", true);
            boolean addSub = getSetup().getBoolean(prefix + ".addSub", false);
            boolean addSuper = getSetup().getBoolean(prefix + ".addSuper", false);
            // The addCustomer step below adds to the set returned here, so that set has to accept
            // additions even when the setup key is absent.
            Set<Integer> xmlContractConsist = Utils.toIntegerSet(getSetup().get(prefix + ".xmlContractConsist", null));
            Set<Integer> xmlModulesConsist = Utils.toIntegerSet(getSetup().get(prefix + ".xmlModulesConsist", null));
            Set<Integer> xmlPluginConsist = Utils.toIntegerSet( getSetup().get( prefix + ".xmlPluginConsist", null ) );

            // When addCustomer is set, 10 is added to the contract consist set alongside any
            // values configured for it.
            if( getSetup().getBoolean( prefix + ".addCustomer", false ) ){
                xmlContractConsist.add( 10 );
            }

            ContractUtils contractUtils = new ContractUtils( getConnection() );
            contractUtils.addContractXML(contractId, xmlStreamWriter, withParams, addSub, addSuper, xmlContractConsist, xmlModulesConsist, xmlPluginConsist);
            return XMLUtils.serializeToString(rootNode, true);
        });
    }

    @Override
    public String contractCardXsl(String type) throws BGException {
        return tryReturn(() -> {
            // Uses type as the suffix of "contractcard.<type>", so type "1" reads the same entry
            // that contractCardList reads as its first card.
            String value = getSetup().get("contractcard." + type);

            if(value != null){
                // This splits on every colon, so only an exact "file:title" pair is accepted.
                // "card.xsl:Main" reads webroot/xsl/card.xsl, but "card.xsl:Main:1" has three
                // parts and gives null.
                String[] idTitle = value.split(":");

                if(idTitle.length == 2){
                    String file = idTitle[0];

                    // "webroot" is resolved against the process's working directory.
                    Path path = Paths.get(new File("webroot").getAbsolutePath(), "xsl", file);

                    if(Files.exists(path))
                        return Files.readString(path);
                }
            }

            // Returns null when the key is missing, when the value is not exactly two parts, or
            // when the file does not exist.
            return null;
        });
    }
}
