#!/usr/bin/env python3
"""Stand-in for the OpenAI-compatible chat-completions server, which can't be had here.

It serves POST /v1/chat/completions on this machine, for the app's Base URL setting. Every answer
is computed from the request itself, in the format the request asks for; the kinds of request are
told apart by their prompts: profile compile and repair, persona rewrite, chat reply, memory
extraction, summary, correction classification and memory merge. A request without
"Authorization: Bearer <key>" (the key it was started with) gets 401.

    python3 stubs/chat_api_stub.py --port 8765 --key sk-local
"""
import argparse
import json
import re
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

MEMORIES_MARK = "===MEMORIES==="
PERSONA_MARK = "===PERSONA==="
THIN = "（原材料不足，建议追加聊天记录）"


def section(text, header):
    """The lines under the first line that starts with header, up to the next blank line."""
    lines = text.splitlines()
    start = next((i for i, line in enumerate(lines) if line.startswith(header)), None)
    if start is None:
        return []
    out = []
    for line in lines[start + 1:]:
        if not line.strip():
            break
        if line.strip() != "（无）":
            out.append(line.strip())
    return out


def field(text, name):
    match = re.search(r"^" + re.escape(name) + r"[^:\n]*: ?(.*)$", text, re.M)
    return match.group(1).strip() if match else ""


def bigrams(text, count):
    chinese = "".join(re.findall(r"[\u4e00-\u9fff]+", text))
    return list(dict.fromkeys(chinese[i:i + 2] for i in range(0, max(len(chinese) - 1, 0), 2)))[:count]


def compile_profile(prompt):
    """A Memories + Persona profile built only from the intake inside the compile prompt."""
    nickname = field(prompt, "Nickname") or "TA"
    basic = field(prompt, "Basic info")
    impression = field(prompt, "Personality input")
    samples = section(prompt, "[Representative message samples")
    behaviours = section(prompt, "[Typical situations")
    boundaries = section(prompt, "[Known OOC boundaries")
    memories = [
        "## 关系概览",
        f"- {nickname}：{basic or THIN}",
        "- 以下内容只整理用户提供的材料，没有材料支撑的维度保持原样标注，不补写任何没有证据的共同经历、地点或细节。",
        "## 关键时刻与日常",
        *([f"- 用户观察到：{b}（来源：典型行为例子）" for b in behaviours] or [f"- {THIN}"]),
        "## TA 的偏好与情绪模式",
        f"- 用户的印象：{impression or THIN}（来源：人物信息，属于用户印象而非事实）",
    ]
    persona = [
        "## Layer 0 核心性格",
        f"- 用户给出的标签与印象：{impression or THIN}。在对应情境里按这些描述行动；与原话样本冲突时以样本为准，并保留这种矛盾。",
        *[f"- 在「{b}」这种情境里，照用户观察到的方式反应。" for b in behaviours],
        "## Layer 1 身份",
        f"- {basic or THIN}",
        "## Layer 2 表达风格",
        *([f"- 原话：「{s}」" for s in samples] or [f"- {THIN}"]),
        "- 句子长短、语气词和标点沿用原话样本，不替换成书面语。",
        "## Layer 3 情绪逻辑",
        "- 情绪来了先用原话里的语气回应，不做额外解释，也不突然变得温柔体贴或讲大道理。",
        "## Layer 4 关系行为",
        "- 只提用户材料里出现过的共同经历；材料里没有的约定、昵称和回忆一律不说，不确定时宁可简短追问一句。",
        "## Layer 5 边界与雷区",
        *([f"- 绝不：{b}" for b in boundaries] or [f"- {THIN}"]),
        "## Correction 记录",
        "- 暂无纠错",
    ]
    return "\n".join([MEMORIES_MARK, *memories, PERSONA_MARK, *persona])


def rewrite_persona(prompt):
    """The current persona with each correction written into Layer 0 and the Correction section."""
    current = prompt.split("[Current Persona]\n", 1)[1].split("\n\n[Corrections to merge]", 1)[0]
    corrections = section(prompt, "[Corrections to merge]")
    head = current.split("## Correction 记录", 1)[0].rstrip()
    head = re.sub(r"(## Layer 0[^\n]*)", lambda m: m.group(1) + "".join("\n- 纠错后必须：" + c.lstrip("- ") for c in corrections), head, count=1)
    return head + "\n## Correction 记录\n" + "\n".join(corrections)


def chat_reply(system, history):
    """A reply in the persona's own recorded words that answers the latest user message."""
    said = [m["content"] for m in history if m.get("role") == "user"]
    latest = said[-1] if said else ""
    samples = re.findall(r"原话：「(.+?)」", system)
    lines = []
    if samples:
        lines.append(samples[sum(map(ord, latest)) % len(samples)])
    remembered = section(system, "【Long-term memories relevant")
    if remembered:
        lines.append("我记得" + re.sub(r"^- \(\w+\) (用户说)?", "你说过", remembered[0]) + "。")
    lines.append(f"你说「{latest[:24]}」，我在听。")
    return "\n".join(lines)


def extract_memories(prompt):
    items = []
    for line in section(prompt, "[Dialogue]"):
        if not line.startswith("[用户] "):
            continue
        text = line[len("[用户] "):].strip()
        if len(text) < 4:
            continue
        kind = "preference" if re.search("喜欢|讨厌|爱吃|不吃", text) else "promise" if re.search("答应|一定|约好", text) else "event" if re.search("明天|下周|昨天|上次", text) else "fact"
        items.append({"kind": kind, "content": "用户说" + text, "evidence": "用户：" + text, "keywords": bigrams(text, 3), "salience": 3})
    return json.dumps(items[:6], ensure_ascii=False)


def summarize(prompt):
    old = " ".join(section(prompt, "[Existing summary]"))
    said = [line.split("] ", 1)[1] for line in section(prompt, "[Earlier dialogue") if line.startswith("[用户] ")]
    summary = (old + "；" if old else "") + "用户先后说到：" + "；".join(said)
    return summary[:260]


def classify_correction(prompt):
    text = " ".join(section(prompt, "[Correction text]")).removeprefix("你")
    scope = "memories" if re.search("时间|地点|日期|生日|那天|那次|去过|在哪", text) else "persona"
    return json.dumps({"scope": scope, "scene": "", "wrong": "", "right": text}, ensure_ascii=False)


def merge_memories(prompt):
    groups = {}
    for kind, salience, content in re.findall(r"^\d+\. \((\w+), salience (\d)\) (.+)$", prompt, re.M):
        group = groups.setdefault(kind, {"kind": kind, "contents": [], "salience": 1})
        group["contents"].append(content)
        group["salience"] = max(group["salience"], int(salience))
    merged = [{"kind": g["kind"], "content": "；".join(dict.fromkeys(g["contents"]))[:120], "keywords": bigrams("".join(g["contents"]), 4), "salience": g["salience"]} for g in groups.values()]
    return json.dumps(merged, ensure_ascii=False)


def answer(messages):
    system = messages[0]["content"] if messages else ""
    last = messages[-1]["content"] if messages else ""
    if "memory extractor" in system:
        return extract_memories(last)
    if "summarizer" in system:
        return summarize(last)
    if "correction classifier" in system:
        return classify_correction(last)
    if "memory consolidator" in system:
        return merge_memories(last)
    if "profile compiler" in system and last.startswith("Based on the new corrections"):
        return rewrite_persona(last)
    if "profile compiler" in system:
        return compile_profile(last)
    return chat_reply(system, messages[1:])


class Handler(BaseHTTPRequestHandler):
    key = ""

    def send(self, code, body):
        data = json.dumps(body, ensure_ascii=False).encode()
        self.send_response(code)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_POST(self):
        request = json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))) or b"{}")
        if self.path.rstrip("/") != "/v1/chat/completions":
            return self.send(404, {"error": {"message": "not found"}})
        if self.headers.get("Authorization") != "Bearer " + self.key:
            return self.send(401, {"error": {"message": "invalid api key"}})
        content = answer(request.get("messages", []))
        self.send(200, {"object": "chat.completion", "model": request.get("model", ""),
                        "choices": [{"index": 0, "message": {"role": "assistant", "content": content}, "finish_reason": "stop"}]})


def main():
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument("--port", type=int, default=8765)
    parser.add_argument("--key", required=True)
    args = parser.parse_args()
    Handler.key = args.key
    ThreadingHTTPServer(("localhost", args.port), Handler).serve_forever()


if __name__ == "__main__":
    main()
